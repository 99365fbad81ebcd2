package jp.quatenex.linecamera.android.edit.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import jp.quatenex.common.android.utils.graphics.PointF;

/**
 * One eraser stroke: its points in bitmap space and the clearing paint (a copy, as the brush
 * keeps changing its own).
 */
public class EraserAddCommand extends BrushCommand {

    public final Paint paint;
    public final ArrayList<PointF> path = new ArrayList<PointF>();

    public EraserAddCommand(Paint paint, ArrayList<PointF> path) {
        this.paint = new Paint(paint);
        this.path.addAll(path);
    }

    @Override
    public void doCommand(Context context, Canvas canvas) {
        canvas.drawPath(EraserBrush.toPath(path), paint);
    }
}
