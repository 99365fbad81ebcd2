/*
 * Holds one entry of the brush selection grid, built as either a section header or a selectable
 * effect. The header form sets only sectionId, seperatorName and versionCode. The effect forms
 * fill the effect settings inherited from BrushEffectInfo, together with the grid's own
 * uniqueName, resourceId and nClickAreaCode. The copy constructor duplicates an entry so that its
 * sectionId can be changed without touching the source.
 */
package jp.quatenex.linecamera.android.edit.brush;

public class BrushGridItem extends BrushEffectInfo {
    private static final long serialVersionUID = 2262850837053647478L;
    
    public String uniqueName = "";
    public int versionCode;
    public int resourceId = 0;
    
    public String seperatorName = "";
    
    // seperator(section) 인덱스
    public long sectionId;
    public String nClickAreaCode;
    
    /**
     * Header constructor: uniqueName stays "" and resourceId stays 0, and every inherited effect
     * field keeps its BrushEffectInfo default.
     */
    public BrushGridItem(long sectionId, String seperatorName, int versionCode) {
        this.sectionId = sectionId;
        this.seperatorName = seperatorName;
        this.versionCode = versionCode;
    }
    
    /**
     * Pattern-style constructor: the four pattern image ids go into slots 0 to 3 in argument
     * order, and midColor and outerColor are left at their defaults.
     */
    public BrushGridItem(long sectionId, BrushEffectType type, String uniqueName, int resourceId,
            int historyResourceId, int patternImgId1, int patternImgId2, int patternImgId3, int patternImgId4,
            boolean isRandomOrder, boolean isRandomRotate, String nClickAreaCode, int innerColor) {
        this.sectionId = sectionId;
        this.type = type;
        this.uniqueName = uniqueName;
        this.resourceId = resourceId;
        this.historyResourceId = historyResourceId;
        this.patternImgId[0] = patternImgId1;
        this.patternImgId[1] = patternImgId2;
        this.patternImgId[2] = patternImgId3;
        this.patternImgId[3] = patternImgId4;
        this.isRandomOrder = isRandomOrder;
        this.isRandomRotate = isRandomRotate;
        this.nClickAreaCode = nClickAreaCode;
        this.innerColor = innerColor;
    }
    
    public BrushGridItem(long sectionId, BrushEffectType type, String uniqueName, int resourceId,
            int historyResourceId, int patternImgId1, int patternImgId2, int patternImgId3, int patternImgId4,
            boolean isRandomOrder, boolean isRandomRotate, String nClickAreaCode) {
        // Same as the full pattern constructor with innerColor passed as 0.
        this(sectionId, type, uniqueName, resourceId, historyResourceId, patternImgId1, patternImgId2, patternImgId3, patternImgId4,
                isRandomOrder, isRandomRotate, nClickAreaCode, 0);
    }
    
    /**
     * Colour-style constructor: sets three colours but only pattern slot 0, and leaves
     * historyResourceId and the two random flags at their defaults.
     */
    public BrushGridItem(long sectionId, BrushEffectType type, String uniqueName, int resourceId,
            int innerColor, int midColor, int outerColor, int patternImgId1, String nClickAreaCode) {
        this.sectionId = sectionId;
        this.type = type;
        this.uniqueName = uniqueName;
        this.resourceId = resourceId;
        this.innerColor = innerColor;
        this.midColor = midColor;
        this.outerColor = outerColor;
        this.patternImgId[0] = patternImgId1;
        this.nClickAreaCode = nClickAreaCode;
    }
    
    /**
     * Copies field by field, and the four pattern ids element by element into this item's array
     * rather than taking the source's array reference; the String and type references are shared.
     */
    public BrushGridItem(BrushGridItem copy) {
        this.historyResourceId = copy.historyResourceId;
        this.innerColor = copy.innerColor;
        this.isRandomOrder = copy.isRandomOrder;
        this.isRandomRotate = copy.isRandomRotate;
        this.midColor = copy.midColor;
        this.nClickAreaCode = copy.nClickAreaCode;
        this.outerColor = copy.outerColor;
        this.patternImgId[0] = copy.patternImgId[0];
        this.patternImgId[1] = copy.patternImgId[1];
        this.patternImgId[2] = copy.patternImgId[2];
        this.patternImgId[3] = copy.patternImgId[3];
        this.resourceId = copy.resourceId;
        this.sectionId = copy.sectionId;
        this.seperatorName = copy.seperatorName;
        this.type = copy.type;
        this.uniqueName = copy.uniqueName;
        this.versionCode = copy.versionCode;
    }
}
