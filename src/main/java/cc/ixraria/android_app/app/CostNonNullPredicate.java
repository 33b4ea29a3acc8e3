/*
 * Guava predicate that accepts any other-cost entry that is not null, so filtering with it drops
 * null slots.
 */
package cc.ixraria.android_app.app;

class CostNonNullPredicate implements com.google.common.base.Predicate<ItineraryCostActivity.OtherCostList.OtherCost> {
    final ItineraryCostActivity activity;

    CostNonNullPredicate(ItineraryCostActivity owner) {
        activity = owner;
    }

    @Override
    public boolean apply(ItineraryCostActivity.OtherCostList.OtherCost input) {
        return input != null;
    }
}
