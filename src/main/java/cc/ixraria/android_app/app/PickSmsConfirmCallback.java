package cc.ixraria.android_app.app;

class PickSmsConfirmCallback extends com.a.a.c_2.b_2 {
    final PickSmsItemClickListener parent;
    final String text;

    PickSmsConfirmCallback(PickSmsItemClickListener parent, String text) {
        this.parent = parent;
        this.text = text;
    }

    public void c(com.a.a.c_2 dialog) {
        // Processes the text captured at click time, not the current view text.
        this.parent.activity.new SmsProcessTask(this.text).execute(new Void[0]);
    }
}
