package jp.quatenex.linecamera.android.edit.brush;

import android.content.Context;
import android.graphics.Canvas;

/**
 * One finished stroke of the brush view. Replaying the commands in order on a clear canvas draws
 * the picture again, which is how undo works.
 */
public abstract class BrushCommand {

    public enum CommandType {
        NONE, CLEAR, ERASER, PAINT
    }

    public abstract void doCommand(Context context, Canvas canvas);
}
