/*
 * Draws a spring-like shape: two filled circles at the head and foot points, joined by a band that
 * narrows toward their midpoint. Callers move or resize the points through getHeadPoint and
 * getFootPoint and then call refresh. onDraw rebuilds the joining path from the current points on
 * every frame.
 */
package com.dravelor.livestreaming.videoeditor.ui.guide.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The moving shape of SpringIndicator: a head and a foot circle joined by a waist that narrows
 * between them. The colour is animated by name, so setIndicatorColor stays public.
 */
public class IndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final IndicatorPoint headPoint = new IndicatorPoint();
    private final IndicatorPoint footPoint = new IndicatorPoint();

    public IndicatorView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public IndicatorPoint getHeadPoint() {
        return headPoint;
    }

    public IndicatorPoint getFootPoint() {
        return footPoint;
    }

    public void refresh() {
        invalidate();
    }

    private void makePath() {
        // (-sin, cos) is the unit vector perpendicular to the head-to-foot line, so each circle's
        // radius along it gives the edge points of the band.
        double angle = Math.atan2(footPoint.getY() - headPoint.getY(), footPoint.getX() - headPoint.getX());
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        float anchorX = (headPoint.getX() + footPoint.getX()) / 2;
        float anchorY = (headPoint.getY() + footPoint.getY()) / 2;

        path.reset();
        path.moveTo(headPoint.getX() - headPoint.getRadius() * sin, headPoint.getY() + headPoint.getRadius() * cos);
        // Both sides curve through the midpoint of the centres, which pinches the band there. For
        // example, head (0,0) with r 10 and foot (100,0) with r 6 give sin 0 and cos 1, a start at
        // (0,10), a curve via (50,0) to (100,6), a line to (100,-6), and a curve back to (0,-10).
        path.quadTo(anchorX, anchorY, footPoint.getX() - footPoint.getRadius() * sin, footPoint.getY() + footPoint.getRadius() * cos);
        path.lineTo(footPoint.getX() + footPoint.getRadius() * sin, footPoint.getY() - footPoint.getRadius() * cos);
        path.quadTo(anchorX, anchorY, headPoint.getX() + headPoint.getRadius() * sin, headPoint.getY() - headPoint.getRadius() * cos);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        makePath();
        canvas.drawPath(path, paint);
        // The circles are drawn after the band so that its ends meet complete round caps.
        canvas.drawCircle(headPoint.getX(), headPoint.getY(), headPoint.getRadius(), paint);
        canvas.drawCircle(footPoint.getX(), footPoint.getY(), footPoint.getRadius(), paint);
    }
}
