package cc.ixraria.android_app.app.json;

import com.b.a.a.t;

import java.lang.annotation.Annotation;

class JsonFieldAnnotationFilter implements t<Annotation> {
    final JsonTypedObject owner;

    JsonFieldAnnotationFilter(JsonTypedObject owner) {
        this.owner = owner;
    }

    @Override
    public boolean a(Annotation annotation) {
        // True only for JsonField annotations; owner is never consulted.
        return annotation instanceof JsonTypedObject.JsonField;
    }
}
