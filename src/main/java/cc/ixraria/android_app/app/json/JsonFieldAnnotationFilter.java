package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

import java.lang.annotation.Annotation;

class JsonFieldAnnotationFilter implements Predicate<Annotation> {
    final Object owner;

    // owner is a JsonTypedObject or a JsonObject.
    JsonFieldAnnotationFilter(Object owner) {
        this.owner = owner;
    }

    @Override
    public boolean apply(Annotation annotation) {
        // True only for JsonField annotations, of either base class; owner is never consulted.
        return annotation instanceof JsonTypedObject.JsonField || annotation instanceof JsonObject.JsonField;
    }
}
