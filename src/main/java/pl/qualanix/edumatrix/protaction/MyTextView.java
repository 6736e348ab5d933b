/*
 * A text view that draws its text with a caller-supplied Paint, placed at fractions of the view's
 * size. It draws nothing until setParameters supplies a paint, since onDraw never calls the
 * superclass.
 */
package pl.qualanix.edumatrix.protaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	private Paint paint = null;
	private float x = 0.0f;
	private float y = 0.0f;
	
	public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public void setParameters(float x, float y, Paint paint){
		this.paint = paint;
		this.x = x;
		this.y = y;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        if (paint != null) {
            // With x=0.5 and y=0.5, a 200×100 view draws at (100, 50).
            canvas.drawText(this.getText().toString(), this.getWidth()*x, this.getHeight()*y, paint);
        }
    }	
}
