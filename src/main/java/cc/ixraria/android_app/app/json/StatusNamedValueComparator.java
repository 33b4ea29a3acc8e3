/*
 * Comparator for NamedValue entries, used to sort statistics arrays.
 */
package cc.ixraria.android_app.app.json;

import java.util.Comparator;

class StatusNamedValueComparator implements Comparator {
    final UserStatistics.Status status;

    StatusNamedValueComparator(UserStatistics.Status status) {
        this.status = status;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object lhs, Object rhs) {
        return compareNamedValues((JsonTypedObject.NamedValue<Integer>) lhs, (JsonTypedObject.NamedValue<Integer>) rhs);
    }

    // sorts by value, largest first; null entries go first
    public int compareNamedValues(JsonTypedObject.NamedValue<Integer> lhs, JsonTypedObject.NamedValue<Integer> rhs) {
        if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        } else {
            // The operands are swapped to give descending order. Example: lhs value 5 and rhs
            // value 3 give lval 3 and rval 5, so the result is -1 and 5 sorts ahead of 3.
            Integer lval = rhs.value, rval = lhs.value;
            return lval < rval ? -1 : lval > rval ? 1 : 0;
        }
    }
}
