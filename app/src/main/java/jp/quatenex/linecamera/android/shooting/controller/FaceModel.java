/*
 * Holds per-frame face results: a fixed list of FaceData slots plus an observable face count and
 * mouth-open flag. FaceDetection fills the slots and calls build(tc, flag), which recounts the
 * valid slots, records camera state, hands the model to the renderer and advances frame. set
 * copies another model into this one, either slot by slot or, with updateChange, by pairing each
 * incoming face with the nearest existing slot so that slot identity follows faces between frames.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.shooting.model.Orientation;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class FaceModel {
    static final LogObject LOG = new LogObject("FaceModel");
    /**
     * Must be at least FaceDetection.MAX_FACE_NUM, since buildFace reads that many slots.
     */
    public static final int MAX_FACE = 5;
    /**
     * Count of valid slots, republished on each build; faceDetected reads its current value.
     */
    public BehaviorSubject<Integer> faceNum = BehaviorSubject.create(0);
    public BehaviorSubject<Boolean> mouthOpened = BehaviorSubject.create(false);
    public List<FaceData> fds = new ArrayList<FaceData>();
    public Orientation orientation = Orientation.PORTRAIT_0;
    public boolean isFacingFront = false;
    public int compensatedCameraRotation = 270;
    /**
     * Incremented on each build(tc, ...); set overwrites it with the given frame.
     */
    public long frame = 0;
    public boolean faceDetectByHw;

    public FaceModel() {
        // Slots are created once with ids 0..MAX_FACE-1 and then reused; only set with
        // updateChange replaces the list.
        for (int i = 0; i < MAX_FACE; i++) {
            fds.add(new FaceData(i));
        }
        faceNum.distinctUntilChanged().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                LOG.info("faceNum => " + integer);
            }
        });
    }

    /**
     * Returns the slot with the latest face start time; on ties the earlier slot wins because the
     * test is strict.
     */
    public FaceData getNewFace() {
        FaceData ret = fds.get(0);
        for (FaceData fd : fds) {
            if (fd.getFaceStartedTime() > ret.getFaceStartedTime()) {
                ret = fd;
            }
        }
        return ret;
    }

    /**
     * Recounts first and then records camera state, so the renderer receives counts and state from
     * the same frame.
     */
    public void build(TakeCtrl tc, boolean faceDetectByHw) {
        build();
        this.faceDetectByHw = faceDetectByHw;
        isFacingFront = tc.cm.isFacingFront();
        compensatedCameraRotation = tc.cm.compensatedCameraRotation;
        FilterOasisRenderer renderer = tc.renderCtrl.getRenderer();
        renderer.buildFace(this);
        frame++;
    }

    /**
     * A slot counts only when isValid, and mouthOpened is true if any valid slot has an open
     * mouth. Both subjects emit even when the values are unchanged.
     */
    void build() {
        int faceCount = 0;
        boolean opened = false;
        for (FaceData fd : fds) {
            if (fd.isValid) {
                faceCount++;
                if (fd.mouthOpened) {
                    opened = true;
                }
            }
        }
        faceNum.onNext(faceCount);
        mouthOpened.onNext(opened);
    }

    public boolean faceDetected() {
        return faceNum.getValue() > 0;
    }

    public void set(FaceModel m) {
        set(m, false, m.frame);
    }

    /**
     * faceNum is taken from m without recounting its slots.
     */
    public void set(final FaceModel m, boolean updateChange, long frame) {
        faceDetectByHw = m.faceDetectByHw;
        isFacingFront = m.isFacingFront;
        compensatedCameraRotation = m.compensatedCameraRotation;
        orientation = m.orientation;
        this.frame = frame;

        final int faceCount = m.faceNum.getValue();
        faceNum.onNext(faceCount);
        if (updateChange && faceCount >= 1) {
            List<FaceData> newFds = new ArrayList<>();
            final List<FaceData> mdsCopy = new ArrayList<>(m.fds);
            // Incoming faces are sorted by FaceData's own ordering, reversed, and numbered 0
            // upward in that order as displayOrder.
            Collections.sort(mdsCopy, Collections.reverseOrder());

            int o = 0;
            for (FaceData dd : mdsCopy) {
                dd.displayOrder = o++;
            }

            List<FaceData> fdsCopy = new ArrayList<>(fds);
            int remains = faceCount;
            // This is a greedy match: each round pairs the closest remaining slot and face, then
            // removes both. It needs m.fds to hold MAX_FACE entries, because rounds after faceCount
            // pair the leftovers in order.
            for (int i = 0; i < MAX_FACE; i++) {
                FaceData minFd = fdsCopy.get(0);
                FaceData foundm = mdsCopy.get(0);
                // Each remaining incoming face sorts the free slots by distance to it, and the
                // closest overall pair wins; a later tie replaces an earlier one. With two faces,
                // rounds one and two match by distance, and rounds three to five pair the
                // leftovers in list order.
                for (int k = 0; k < remains; k++) {
                    final FaceData mFd = mdsCopy.get(k);
                    Collections.sort(fdsCopy, new Comparator<FaceData>() {
                        @Override
                        public int compare(FaceData lhs, FaceData rhs) {
                            return lhs.getDistance(mFd) - rhs.getDistance(mFd);
                        }
                    });
                    FaceData fd = fdsCopy.get(0);
                    if (fd.getDistance(mFd) <= minFd.getDistance(foundm)) {
                        minFd = fd;
                        foundm = mFd;
                    }
                }
                minFd.set(foundm, true);
                mdsCopy.remove(foundm);
                remains--;
                newFds.add(minFd);
                fdsCopy.remove(minFd);
            }
            // The result is ordered by effective id and replaces the slot list.
            Collections.sort(newFds, new Comparator<FaceData>() {
                @Override
                public int compare(FaceData lhs, FaceData rhs) {
                    return lhs.getEffectiveId() - rhs.getEffectiveId();
                }
            });
            fds = newFds;
        } else {
            // Plain copy: slot i takes face i and both get id i, which discards ids from earlier
            // matching.
            for (int i = 0; i < MAX_FACE; i++) {
                FaceData fd = fds.get(i);
                FaceData m2 = m.fds.get(i);
                fd.id = i;
                m2.id = i;
                fd.set(m.fds.get(i), updateChange);
            }
        }
    }

    public void resetTime(long now) {
        for (FaceData fd : fds) {
            fd.resetTime(now);
        }
    }

    /**
     * Clears every slot and rebuilds with the hardware flag false, which also pushes the empty
     * model to the renderer.
     */
    public void reset(TakeCtrl tc) {
        for (FaceData fd : fds) {
            fd.reset();
        }
        build(tc, false);
    }
}
