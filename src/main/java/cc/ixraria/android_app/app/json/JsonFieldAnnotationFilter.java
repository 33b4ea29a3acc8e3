package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

import java.lang.annotation.Annotation;

class JsonFieldAnnotationFilter implements Predicate<Annotation> {
    final JsonTypedObject owner;

    JsonFieldAnnotationFilter(JsonTypedObject owner) {
        this.owner = owner;
    }

    @Override
    public boolean apply(Annotation annotation) {
        // True only for JsonField annotations; owner is never consulted.
        return annotation instanceof JsonTypedObject.JsonField;
    }
}
