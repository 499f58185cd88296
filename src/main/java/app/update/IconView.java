package app.update;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws one named glyph (back, link, shield, layers, check, clock) as a single solid shape in the
 * given colour, scaled to the view. An unknown name draws nothing.
 */
public final class IconView extends View {
    public final String name;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public IconView(Context context, String name, int color) {
        super(context);
        this.name = name;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = Math.min(getWidth(), getHeight()) / 24f;
        canvas.save();
        canvas.translate((getWidth() - 24f * s) / 2f, (getHeight() - 24f * s) / 2f);
        canvas.scale(s, s);
        path.reset();
        // Every glyph is laid out on a 24 x 24 grid.
        switch (name) {
            case "back":
                polygon(15.5f, 4f, 17.5f, 6f, 11.5f, 12f, 17.5f, 18f, 15.5f, 20f, 7.5f, 12f);
                break;
            case "link":
                // A chain link: a rounded ring tilted on its diagonal.
                path.setFillType(Path.FillType.EVEN_ODD);
                canvas.rotate(-45f, 12f, 12f);
                path.addRoundRect(3f, 8f, 21f, 16f, 4f, 4f, Path.Direction.CW);
                path.addRoundRect(5.5f, 10.5f, 18.5f, 13.5f, 1.5f, 1.5f, Path.Direction.CW);
                break;
            case "shield":
                path.moveTo(12f, 2f);
                path.lineTo(20f, 5f);
                path.lineTo(20f, 11f);
                path.cubicTo(20f, 16f, 16.5f, 20f, 12f, 22f);
                path.cubicTo(7.5f, 20f, 4f, 16f, 4f, 11f);
                path.lineTo(4f, 5f);
                path.close();
                break;
            case "layers":
                polygon(12f, 3f, 22f, 9f, 12f, 15f, 2f, 9f);
                break;
            case "check":
                polygon(9.5f, 15.2f, 19f, 5.7f, 21f, 7.7f, 9.5f, 19.2f, 3.5f, 13.2f, 5.5f, 11.2f);
                break;
            case "clock":
                // A dial with the hands cut out of it.
                path.setFillType(Path.FillType.EVEN_ODD);
                path.addCircle(12f, 12f, 10f, Path.Direction.CW);
                path.addRect(11f, 6f, 13f, 13f, Path.Direction.CW);
                path.addRect(13f, 11f, 17f, 13f, Path.Direction.CW);
                break;
            default:
                break;
        }
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    public final void polygon(float... points) {
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        path.close();
    }
}
