/*
 * Fills annotated fields by reflection. injectViews binds @InjectView fields to views, the
 * Application or the Activity. injectExtras copies Bundle values into @RequiredExtra and
 * @OptionalExtra fields, matched by field name. inflateView combines inflation, binding and
 * tagging for list rows, and injectActivity and injectFragment run both passes for a screen.
 */
package cc.ixraria.android_app.app.inject;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class ViewInjector
{
	public static void injectViews( Object injectee, View root, Activity ctx )
	{
		// Walks the superclasses up to Object so that annotated fields in base classes are filled
		// too.
		for ( Class<?> cls = injectee.getClass(); cls != Object.class; cls = cls.getSuperclass() )
			for ( Field field : cls.getDeclaredFields() )
			{
				// Needed for private and package-private fields; it is applied to every field,
				// annotated or not.
				field.setAccessible( true );
				InjectView fi = field.getAnnotation( InjectView.class );
				if ( fi != null )
				{
					try
					{
						Class<?> typ = field.getType();
						// @InjectView fields of any other type are left untouched.
						if ( View.class.isAssignableFrom( typ ) )
						{
							int id = fi.viewId();
							if ( id == 0 )
							{
								String name = field.getName();
								// For example, a field named step_info resolves to R.id.step_info
								// in the activity's package.
								id = ctx.getResources().getIdentifier( name, "id", ctx.getPackageName() );
							}
							field.set( injectee, typ.cast( root.findViewById( id ) ) );
						}
						else if ( Application.class.isAssignableFrom( typ ) )
						{
							field.set( injectee, typ.cast( ctx.getApplication() ) );
						}
						else if ( Activity.class.isAssignableFrom( typ ) )
						{
							field.set( injectee, typ.cast( ctx ) );
						}
					}
					catch ( IllegalAccessException e )
					{
						throw new RuntimeException( "error assigning " + field.getName(), e );
					}
				}
			}
	}

	public static void injectExtras( Object injectee, Bundle extras )
	{
		if ( extras == null )
			return;

		for ( Class<?> cls = injectee.getClass(); cls != Object.class; cls = cls.getSuperclass() )
			for ( Field field : cls.getDeclaredFields() )
			{
				field.setAccessible( true );
				if ( field.getAnnotation( RequiredExtra.class ) != null )
				{
					Object v = extras.get( field.getName() );
					if ( v == null )
						throw new InvalidParameterException( "parameter " + field.getName()
								+ " is required for " + injectee.getClass().getSimpleName() );
					try
					{
						// A Bundle can return arrays typed as Object[] or Parcelable[], which
						// cannot be assigned to a field with a more specific array type. The
						// elements are therefore copied into an array of the field's type, and
						// incompatible elements raise an exception that is wrapped below.
						if ( v instanceof Object[] )
							v = Arrays.copyOf( (Object[])v, ((Object[])v).length, (Class<? extends Object[]>) field.getType() );
						field.set( injectee, v );
					}
					catch ( Exception e )
					{
						throw new RuntimeException( "error assigning " + field.getName(), e );
					}
				}

				if ( field.getAnnotation( OptionalExtra.class ) != null )
				{
					// An absent or null extra leaves the field's current value, so the field's
					// initializer acts as the default.
					Object v = extras.get( field.getName() );
					if ( v != null )
					{
						try
						{
							if ( v instanceof Object[] )
								v = Arrays.copyOf( (Object[])v, ((Object[])v).length, (Class<? extends Object[]>) field.getType() );
							field.set( injectee, v );
						}
						catch ( Exception e )
						{
							throw new RuntimeException( "error assigning " + field.getName()
									+ ". type=" + v.getClass().getName(), e );
						}
					}
				}
			}
	}

	public static View inflateView( Activity ctx, ViewGroup parent, int layoutId, Object holder )
	{
		// attachToRoot is false, so the parent only supplies layout params and the list adds the
		// row itself.
		View v = ctx.getLayoutInflater().inflate( layoutId, parent, false );
		injectViews( holder, v, ctx );
		// Adapters get the holder back from this tag when they recycle the view.
		v.setTag( holder );
		return v;
	}

	/**
	 * Inject dependencies of an activity.
	 */
	public static void injectActivity( Activity ctx )
	{
		// Views are found only if the content view was set before this call.
		injectViews( ctx, ctx.findViewById( android.R.id.content ), ctx );
		injectExtras( ctx, ctx.getIntent().getExtras() );
	}

	/**
	 * Inject dependencies of a fragment.
	 */
	public static void injectFragment( Fragment fragment, View view )
	{
		// The fragment must be attached, because its activity resolves names to ids and supplies
		// the Application and Activity fields.
		injectViews( fragment, view, fragment.getActivity() );
		injectExtras( fragment, fragment.getArguments() );
	}
}
