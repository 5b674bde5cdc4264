/*
 * A rectangle drawable filled with a vertical linear gradient. setLinearGradient stores the colors
 * and their positions in the shader factory. The factory builds a top-to-bottom gradient each time
 * resize is called with the drawable's size.
 */
package ch.garnefen.watson.views.customViews;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class WAGradientDrawable extends PaintDrawable {
	private WAShaderFactory shaderFactory = new WAShaderFactory();

	public WAGradientDrawable() {
		super();
		setShape(new RectShape());
		setShaderFactory(shaderFactory);
	}

	public void setLinearGradient(int colors[], float[] locations) {
		shaderFactory.setLinerGradient(colors, locations);
	}

	private class WAShaderFactory extends ShapeDrawable.ShaderFactory {
		private int colors[];
		private float[] locations;

		@Override
		public Shader resize(int width, int height) {
			LinearGradient gradientShader = null;
			// No shader is built for a zero size, because the gradient needs a non-empty height to
			// span.
			if (width > 0 && height > 0) {
				gradientShader = new LinearGradient(0, 0, 0, height, colors,
						locations, Shader.TileMode.CLAMP);
			}
			return gradientShader;
		}

		public void setLinerGradient(int colors[], float[] locations) {
			this.colors = colors;
			this.locations = locations;
		}
	}
}
