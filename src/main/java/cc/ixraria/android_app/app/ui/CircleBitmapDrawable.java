/*
 * Draws a bitmap cropped to an oval that fills the canvas clip bounds, scaled so that its height
 * matches the bounds.
 */
package cc.ixraria.android_app.app.ui;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class CircleBitmapDrawable extends Drawable
{
	ShapeDrawable shape = new ShapeDrawable( new OvalShape() );

	BitmapDrawable bitmap;

	public CircleBitmapDrawable( BitmapDrawable bitmap )
	{
		this.bitmap = bitmap;
	}

	@Override
	public void draw( Canvas canvas )
	{
		// Rebuilt on every draw so the scale follows the current clip bounds.
		BitmapShader shader = new BitmapShader( bitmap.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
		Matrix matrix = new Matrix();
		shader.getLocalMatrix( matrix );
		Rect bounds = canvas.getClipBounds();
		// Example: an intrinsic height of 100 drawn into bounds 50 pixels high gives a scale of
		// 0.5. If the scaled width is narrower than the bounds, REPEAT tiles the bitmap
		// horizontally. Scaling is from the top-left origin, so a non-square bitmap is not
		// centred.
		float scale = bounds.height() / (float) bitmap.getIntrinsicHeight();
		matrix.preScale( scale, scale );
		shader.setLocalMatrix( matrix );
		shape.getPaint().setShader( shader );
		shape.setBounds( bounds );
		shape.draw( canvas );
	}

	@Override
	public void setAlpha( int alpha )
	{
	}

	@Override
	public void setColorFilter( ColorFilter cf )
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}
}
