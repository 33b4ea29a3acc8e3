/*
 * When the invite dialog is confirmed, sends the invitation for whichever target the activity has.
 * The itinerary invite goes by username when itineraryId is non-zero, and the resource invite goes
 * by user path when resource_uri is set; both can run.
 */
package cc.ixraria.android_app.app;

class InviteConfirmCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final InviteItemClickListener parent;
    final InviteActivity.Invitation invitation;

    InviteConfirmCallback(InviteItemClickListener owner, InviteActivity.Invitation invite) {
        parent = owner;
        invitation = invite;
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        if (parent.holder.activity.itineraryId != 0) {
            parent.holder.activity.new ItineraryInviteTask(invitation.username)
                    .execute();
        }

        if (parent.holder.activity.resource_uri != null) {
            // The path embeds the numeric id; for example, id 42 gives
            // "/info/api/place_api/user/42/".
            parent.holder.activity.new ResourceInviteTask(
                    String.format("/info/api/place_api/user/%d/", invitation.id)
            ).execute();
        }
    }
}
