/*
 * Holds the settings for one brush look: an effect type, three colors, four pattern resource ids,
 * two randomness flags, a history resource id and a set of BHST adjustments. The constructors
 * chain down to the seven-argument one, which sets the colors and the first pattern id and builds
 * a new BHSTProperties from any non-null argument, while the longest one then fills the other
 * three pattern slots and the flags. Equality always covers type, colors, flags and pattern ids,
 * and adds the BHST settings only when the other brush has a pattern.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Arrays;

import jp.quatenex.linecamera.android.edit.model.BHSTProperties;

public class BrushEffectInfo implements Serializable{

	private static final long serialVersionUID = -1760571330406757719L;
	
	/**
	 * Opaque single-color brushes with no pattern or history resource; a null BHST argument keeps
	 * the default BHSTProperties.
	 */
	public static final BrushEffectInfo SIMPLE_WHITE = new BrushEffectInfo(BrushEffectType.DEFAULT, 0xFFFFFFFF, 0, 0, 0, 0, null);
	public static final BrushEffectInfo SIMPLE_BLACK = new BrushEffectInfo(BrushEffectType.DEFAULT, 0xFF000000, 0, 0, 0, 0, null);
	
	public BrushEffectType type;
	public int innerColor = 0;
	public int midColor = 0;
	public int outerColor = 0;
	/**
	 * Only slot 0 is read when BrushEffectType builds a pattern shader, and 0 there means no
	 * pattern; slots 1 to 3 are set only by the longest constructor.
	 */
	public int[] patternImgId = {0,0,0,0};
	public int historyResourceId = 0;
	public boolean isRandomOrder = false;
	public boolean isRandomRotate = false;
	public BHSTProperties bhstProperties = new BHSTProperties();
	
	public BrushEffectInfo() {
		type = BrushEffectType.DEFAULT;
	}
	
	public BrushEffectInfo(BrushEffectType type, int innerColor, int midColor, int outerColor, int patternImgId, int historyResourceId, BHSTProperties bhstProperties) {
		this.type = type;
		this.innerColor = innerColor;
		this.midColor = midColor;
		this.outerColor = outerColor;
		this.patternImgId[0] = patternImgId;
		this.historyResourceId = historyResourceId;
		
		// On null the field keeps its initializer's new BHSTProperties, so this constructor never
		// leaves it null.
		if(bhstProperties != null) {
			this.bhstProperties = new BHSTProperties(bhstProperties);
		}
	}
	
	/**
	 * Goes through the longest constructor so all four pattern ids and both flags carry over; the
	 * BHST settings become a new object, not the same reference.
	 */
	public BrushEffectInfo(BrushEffectInfo info) {
		this(info.type, info.innerColor, info.midColor, info.outerColor, info.patternImgId[0], info.patternImgId[1], info.patternImgId[2], info.patternImgId[3], info.isRandomOrder, info.isRandomRotate, info.historyResourceId, info.bhstProperties);
	}

	public BrushEffectInfo(BrushEffectType type, int innerColor, int midColor, int outerColor, int patternImgId) {
		this(type, innerColor, midColor, outerColor, patternImgId, 0, null);
	}
	
	/**
	 * Chains first because the seven-argument constructor knows only the first pattern id, then
	 * fills the rest.
	 */
	public BrushEffectInfo(BrushEffectType type, int innerColor, int midColor, int outerColor, int patternImgId1
			, int patternImgId2, int patternImgId3, int patternImgId4, boolean isRandomOrder, boolean isRandomRotate, int historyResourceId, BHSTProperties bhstProperties) {
		this(type, innerColor, midColor, outerColor, patternImgId1, historyResourceId, bhstProperties);
		patternImgId[1] = patternImgId2;
		patternImgId[2] = patternImgId3;
		patternImgId[3] = patternImgId4;
		this.isRandomOrder = isRandomOrder;
		this.isRandomRotate = isRandomRotate;
	}
	
	/**
	 * Only SEE_THROUGH brushes change; the transparency is 255 minus the alpha of innerColor, e.g.
	 * innerColor 0x80FFFFFF has alpha 128 and gives setProperties(100, 100, 100, 127).
	 */
	public void setBHSTPropertiesForSeeThroughType() {
		if(type==BrushEffectType.SEE_THROUGH) {
			int alpha = Color.alpha(innerColor);
			int transparency = (255 - alpha);
			bhstProperties.setProperties(100, 100, 100, transparency);
		}
	}

	@Override
	public boolean equals(Object o) {
		
		if (o != null && o instanceof BrushEffectInfo) {
			final BrushEffectInfo rhs = (BrushEffectInfo) o;
			boolean eq = true;
			int[] rhsPatternImgId = rhs.patternImgId;
			
			eq = equals(rhs) && comparePatternId(rhsPatternImgId);
			
			// BHST settings count only when rhs has a nonzero pattern id, so two plain color
			// brushes with all-zero ids compare equal even if their BHST differs.
			if( !isEmptyPatternId(rhsPatternImgId) ) {
				eq = eq && bhstProperties.equals(rhs.bhstProperties);
				
			}
			return eq;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses only fields that equals always compares; BHST settings are left out.
		int result = type == null ? 0 : type.hashCode();
		result = 31 * result + innerColor;
		result = 31 * result + midColor;
		result = 31 * result + outerColor;
		result = 31 * result + (isRandomOrder ? 1 : 0);
		result = 31 * result + (isRandomRotate ? 1 : 0);
		// Arrays.hashCode hashes the array contents, so brushes with equal ids in equal slots
		// agree here.
		result = 31 * result + Arrays.hashCode(patternImgId);
		return result;
	}
	
	/**
	 * Chosen at the call above because rhs has static type BrushEffectInfo; enum types compare by
	 * reference.
	 */
	private boolean equals(BrushEffectInfo rhs) {
		return (type == rhs.type && innerColor == rhs.innerColor && midColor == rhs.midColor && outerColor == rhs.outerColor
				&& isRandomOrder == rhs.isRandomOrder && isRandomRotate == rhs.isRandomRotate 
				&& comparePatternId(patternImgId));
	}

	/**
	 * Walks this object's array length and indexes rhs with it, so rhs must hold at least as many
	 * slots or an ArrayIndexOutOfBoundsException follows.
	 */
	private boolean comparePatternId(int[] rhsPatternImgId) {
		
		int cnt = patternImgId.length;
		for ( int i = 0; i < cnt; i++ ){
			if( patternImgId[i] != rhsPatternImgId[i]){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True when every slot is zero, and also for an array of length zero.
	 */
	private boolean isEmptyPatternId(int[] rhsPatternImgId) {
		
		int cnt = rhsPatternImgId.length;
		for ( int i = 0; i < cnt; i++ ){
			if( rhsPatternImgId[i] != 0 ) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("innerColor = " + innerColor + ", midColor = " + midColor + ", outerColor = " + outerColor + ", isRandomOrder = " + isRandomOrder
				+ ", isRandomRotate = " + isRandomRotate + "\n");
		
		// A null array prints no pattern ids instead of throwing.
		int patternCount = patternImgId == null ? 0 : patternImgId.length;   
		for(int i=0; i<patternCount; i++) {
			sb.append(", patternImgId[" + i + "]" + patternImgId[i]);
		}
		
		return sb.toString();
	}

}
