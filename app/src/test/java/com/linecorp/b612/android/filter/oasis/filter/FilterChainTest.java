/*
 * Pins the chain shapes that filter choice and the BHST pass depend on. FilterOasisPeridot builds
 * a single lookup pass for variant 1 and an empty chain for variant 2. FilterOasisHSBCTFilter
 * chains only the adjustments that differ from neutral, in a fixed order, and uses one plain
 * GPUImageFilter when none differ.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageHueFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageLookupFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageOpacityFilter;
import com.linecorp.b612.android.filter.oasis.filter.linecamera.FilterOasisPeridot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The chain rules that filter choice and the BHST pass of the renderer rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {

    @Test
    public void randomVariantPicksItsColourTableAndAnUnknownOneDrawsNothing() {
        // Variant 1 selects a colour table, which becomes a single GPUImageLookupFilter.
        List<GPUImageFilter> first = new FilterOasisPeridot(RuntimeEnvironment.getApplication(), 1).getFilters();
        assertEquals(1, first.size());
        assertTrue(first.get(0) instanceof GPUImageLookupFilter);
        // An unknown variant yields an empty list rather than an exception, so the group draws
        // nothing.
        assertTrue(new FilterOasisPeridot(RuntimeEnvironment.getApplication(), 2).getFilters().isEmpty());
    }

    @Test
    public void neutralAdjustmentsGiveOnePassThrough() {
        // Arguments 0, 1, 0, 0, 1 are neutral for all five adjustments, so none of them is
        // chained.
        List<GPUImageFilter> chain = new FilterOasisHSBCTFilter(0f, 1f, 0f, 0f, 1f).getFilters();
        assertEquals(1, chain.size());
        // assertSame on the class rejects subclasses, so the pass-through must be the base
        // GPUImageFilter itself.
        assertSame(GPUImageFilter.class, chain.get(0).getClass());
    }

    @Test
    public void onlyChangedAdjustmentsAreChainedInOrder() {
        // Only the first value (30) and the last (0.5) differ from neutral, so exactly two passes
        // result, with hue ahead of opacity.
        List<GPUImageFilter> chain = new FilterOasisHSBCTFilter(30f, 1f, 0f, 0f, 0.5f).getFilters();
        assertEquals(2, chain.size());
        assertTrue(chain.get(0) instanceof GPUImageHueFilter);
        assertTrue(chain.get(1) instanceof GPUImageOpacityFilter);
        // The opacity pass keeps the 0.5 it was given.
        assertEquals(0.5f, ((GPUImageOpacityFilter) chain.get(1)).getOpacity(), 0f);
    }
}
