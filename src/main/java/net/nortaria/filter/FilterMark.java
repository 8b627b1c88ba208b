/*
 * Custom view drawing a status emblem: a glow, two rings, two dots and a shield holding either a
 * check mark or a flat dash. Shapes are fixed in a 128-unit square that onDraw scales and centers,
 * and setActive picks which palette and which mark are drawn.
 */
package net.nortaria.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

final class FilterMark extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path shield = new Path();
	private final Path check = new Path();
	private boolean active;
	
	FilterMark(Context context) {
		super(context);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		// Shield outline in the 128-unit design grid, built once here and reused by every draw.
		shield.moveTo(64, 46);
		shield.lineTo(79, 52);
		shield.lineTo(79, 64);
		shield.cubicTo(79, 75, 72, 81, 64, 85);
		shield.cubicTo(56, 81, 49, 75, 49, 64);
		shield.lineTo(49, 52);
		shield.close();
		check.moveTo(57, 65);
		check.lineTo(62, 70);
		check.lineTo(71, 60);
	}
	
	void setActive(boolean value) {
		// Skips invalidate when the value is unchanged, so repeated calls cause no redraw.
		if (active == value) return;
		active = value;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fits the square to the shorter side: a 256×200 view gives px 1.5625 and an offset of
		// (28, 0).
		float px = Math.min(getWidth(), getHeight()) / 128f;
		canvas.save();
		canvas.translate((getWidth() - 128 * px) / 2, (getHeight() - 128 * px) / 2);
		canvas.scale(px, px);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new RadialGradient(64, 64, 60, active ? 0x5477F1DC : 0x275CE0FF,
				0x005CE0FF, Shader.TileMode.CLAMP));
		canvas.drawCircle(64, 64, 60, paint);
		// Cleared so the solid colors set below are not overridden by the gradient.
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		paint.setColor(active ? 0x5277F1DC : 0x3B83A8D0);
		canvas.drawCircle(64, 64, 45, paint);
		paint.setColor(active ? 0x8677F1DC : 0x5083A8D0);
		canvas.drawCircle(64, 64, 33, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(active ? 0xFF77F1DC : 0xFF80ACCC);
		canvas.drawCircle(109, 64, 2.8f, paint);
		canvas.drawCircle(64, 19, 1.5f, paint);
		paint.setColor(active ? 0xFF133B43 : 0xFF172938);
		canvas.drawPath(shield, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(2.4f);
		paint.setColor(active ? 0xFF77F1DC : 0xFF9CC9E5);
		// The same path is filled above and stroked here to give it an outline.
		canvas.drawPath(shield, paint);
		if (active) canvas.drawPath(check, paint);
		else canvas.drawLine(58, 65, 70, 65, paint);
		canvas.restore();
	}
}
