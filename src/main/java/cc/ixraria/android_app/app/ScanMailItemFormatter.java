/*
 * Turns one scanned mail entry into a line of text: the first field's name picks a format string
 * from summaryLabels, which is filled with that field's value.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.JsonTypedObject;

class ScanMailItemFormatter implements com.google.common.base.Function<JsonTypedObject.NamedValue<String>[], Object> {

    final ScanMailStatusUpdater parent;

    ScanMailItemFormatter(ScanMailStatusUpdater parent) {
        this.parent = parent;
    }

    @Override
    public String apply(JsonTypedObject.NamedValue<String>[] input) {
        return parent.activity.getString(parent.activity.summaryLabels.get(input[0].name), input[0].value);
    }
}
