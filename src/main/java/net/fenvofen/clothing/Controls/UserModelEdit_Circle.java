/*
 * Draws a single unfilled circle outline from its public fields whenever the view is drawn, so
 * callers set the fields and then redraw the view.
 */
package net.fenvofen.clothing.Controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class UserModelEdit_Circle extends View {
	
	public double r;
	public double x;
	public double y;
	public int color =Color.WHITE;	
	public double width;
	
	public double startAngle;
	public double endAngle;
	

	
	public UserModelEdit_Circle(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// A fresh anti-aliased stroke-only Paint is built on every draw, so changes to color or
		// width show up at the next onDraw.
		Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStrokeWidth((float)width);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		// The doubles are cast to float; a stroke is centered on the outline, so half of width
		// falls outside radius r.
		canvas.drawCircle((float)x,(float)y, (float)r, p);		


	}
	


}
