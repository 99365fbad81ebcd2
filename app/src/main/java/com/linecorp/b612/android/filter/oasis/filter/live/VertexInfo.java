/*
 * Holds one quad's corners in two layouts: v8 as x,y pairs and v16 as x,y,z,w, both ordered
 * left-top, right-top, left-bottom, right-bottom. buildVertex fills both from the rect.
 * commitVertex copies edited v8 values into v16 with z 0 and w 1. buildCenter averages v16's four
 * corners; for example, rect (0,0,2,2) gives (1,1).
 */
package com.linecorp.b612.android.filter.oasis.filter.live;

import android.graphics.PointF;
import android.graphics.RectF;

import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;

public class VertexInfo {
    public float v8[] = new float[8];
    public float v16[] = new float[16];
    public RectF vertex = new RectF();
    public VertexInfo() {
    }
    /**
     * Copies the rect only; v8 and v16 stay zero until buildVertex runs.
     */
    public VertexInfo(RectF org) {
        this();
        vertex.set(org);
    }
    public void buildVertex() {
        buildVertex(0);
    }
    public void buildVertex(float z) {
        RectF rectF = vertex;
        OpenGlUtils.put(v8, rectF.left, rectF.top, rectF.right, rectF.top, rectF.left, rectF.bottom, rectF.right, rectF.bottom);
        OpenGlUtils.put(v16, rectF.left, rectF.top, z, 1, rectF.right, rectF.top, z, 1, rectF.left, rectF.bottom, z, 1, rectF.right, rectF.bottom, z, 1);
    }

    public void commitVertex() {

        OpenGlUtils.put(v16,
                v8[0], v8[1], 0,1,
                v8[2], v8[3], 0,1,
                v8[4], v8[5], 0,1,
                v8[6], v8[7], 0,1);
    }

    public void buildCenter(PointF out) {
        out.x = (v16[0] + v16[0 + 4] + v16[0 + 8] + v16[0 + 12]) / 4;
        out.y = (v16[1] + v16[1 + 4] + v16[1 + 8] + v16[1 + 12]) / 4;
    }
}
