/*
 * Marks a field for ViewInjector.injectViews and is kept at run time for reflection.
 */
package cc.ixraria.android_app.app.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.FIELD } )
public @interface InjectView
{
	// 0 means the id is resolved from the field's name.
	int viewId() default 0;
}
