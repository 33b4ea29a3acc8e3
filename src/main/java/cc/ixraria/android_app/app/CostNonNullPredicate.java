package cc.ixraria.android_app.app;

/**
 * Accepts any cost that is not null.
 */
class CostNonNullPredicate implements com.b.a.a.t<ItineraryCostActivity.OtherCostList.OtherCost> {
    final ItineraryCostActivity activity;

    CostNonNullPredicate(ItineraryCostActivity owner) {
        activity = owner;
    }

    @Override
    public boolean a(ItineraryCostActivity.OtherCostList.OtherCost input) {
        return input != null;
    }
}
