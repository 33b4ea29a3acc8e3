/*
 * Accepts an invitation from a message row by starting the fragment's AcceptTask with the row
 * position and the invitation's resource URI, both captured when the listener was built.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.json.MessageList;

class InvitationAcceptClickListener implements View.OnClickListener {

	final MessageBoxFragment.MessageAdapter parent;
	final int position;
	final MessageList.Message message;

	InvitationAcceptClickListener(MessageBoxFragment.MessageAdapter adapter,
								  int pos,
								  MessageList.Message item) {
		parent = adapter;
		position = pos;
		message = item;
	}

	@Override
	public void onClick(View v) {
		// accept the invitation
		parent.fragment.new AcceptTask(position, message.invitation.resource_uri).execute();
	}

}
