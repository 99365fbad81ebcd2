/*
 * Builds a slide-up panel of seek bars for adjusting sticker item parameters, and builds it only
 * when the face detector's debug flag is set at creation. ViewEx inflates the panel and makes one
 * ViewHolder per OperationType. Each type maps a seek bar's integer progress to a float through
 * zeroValue and its DataType step, then writes that value to the selected items, the sticker or a
 * static setting. Ctrl stores the chosen item index in Model and asks ViewEx to redraw. A
 * ViewModel.StickerDetail event slides the panel open or shut and, on opening, rebuilds the item
 * list and selects the first item.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.model.StickerItem;
import jp.quatenex.linecamera.android.shooting.model.StickerItems;

public class BottomStickerDetail {
	static class Model {
		/**
		 * Index into the current sticker's item list, or -1 once refresh finds no items;
		 * updateSelectedItem disables every seek bar while it is negative.
		 */
		public int selectedItem;
	}
	static class Ctrl extends BaseCtrl {
		private final ViewEx view;
		private final Model model;

		public Ctrl(TakeCtrl tc, ViewEx view) {
			super(tc);
			this.view = view;
			// Shares the view's Model, so ViewEx.onCreate must create the model before this
			// constructor runs.
			model = view.model;
		}

		/**
		 * Called both by refresh and by the ITEM_SELECT seek bar; the index is stored first
		 * because updateSelectedItem reads it.
		 */
		public void setItem(int position) {
			model.selectedItem = position;
			view.updateSelectedItem();
		}
		
	}
	
	static class ViewEx extends BaseViewEx {

		public ViewEx(TakeCtrl tc) {
			super(tc);
			// Registers itself on the TakeCtrl so other controllers can reach this view.
			tc.stickerDetail = this; 
		}
		
		Model model;
		Ctrl ctrl;
		
		@Override
		protected void onCreate() {
			// Model comes first because the Ctrl constructor copies view.model.
			model = new Model();
			ctrl = new Ctrl(tc, this);
			init();
		}
		
		@Subscribe
		public void onStatus(final ViewModel.StickerDetail s) {
			// Nothing is built unless init ran with the debug flag, so events are ignored
			// otherwise.
			if (inited) {
				boolean opened = tc.vm.detailOpened.getValue();
				// Open slides the panel to its laid-out position; closed pushes it down by its
				// full height, out of view.
				ObjectAnimator.ofFloat(vg, "translationY", (float)(opened ?  0 : vg.getHeight())).start();
				// Re-enables the item set that updateSelectedItem disabled, before refresh may
				// pick a new one.
				lastItems.setEnabled(true);
				if (opened) {
					refresh();
				}
			}
		}
		
		ViewGroup vg;
		private boolean inited;
		private void init() {
			// Without the debug flag the stub is never inflated, vg and vhs stay null and inited
			// stays false.
			if (FaceDetectorHolder.INSTANCE.debug) {
				inited = true;
				ViewStub stub = (ViewStub)vf.findViewById(R.id.sticker_detail_stub);
				stub.inflate();

				vg = (ViewGroup)vf.findViewById(R.id.sticker_detail);
				vg.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
											   int right, int bottom, int oldLeft, int oldTop,
											   int oldRight, int oldBottom) {
						// The first layout can report zero height, so the listener waits for a
						// positive height before starting the panel hidden just below its place;
						// removing the listener keeps later layouts from hiding it again.
						if (v.getHeight() > 0) {
							vg.setTranslationY(v.getHeight());
							vg.removeOnLayoutChangeListener(this);
						}
					}
				});

				// Indexed by ordinal so that setLastItems can reach the ITEM_SELECT holder
				// directly.
				vhs = new ViewHolder[OperationType.values().length];
				for (final OperationType type : OperationType.values()) {
					vhs[type.ordinal()] = type.build(vg, this);
				}
			}
		}
		
		enum DataType {
			/**
			 * Step is the value that one unit of seek bar progress stands for: 0.005 for fine
			 * float settings, 1 for whole numbers.
			 */
			FLOAT(0.005f), INTEGER(1);
			
			public final float step;
			DataType(float step) {
				this.step = step;
			}
		}
		  /**
		   * Each constant gives a seek bar id, the value at progress 0 and the value at full
		   * progress; setValue and getValue tie the bar to a field, and getStringValue formats its
		   * label.
		   */
		  enum OperationType {
			ITEM_SELECT(R.id.item_select, 0, 0, DataType.INTEGER) {
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					// Moving this bar changes which item the other bars edit, rather than writing
					// to the item.
					view.ctrl.setItem((int)value);
				}

				@Override
				float getValue(ViewEx view, StickerItem item) {
					return view.model.selectedItem;
				}
				
				@Override
				String getStringValue(ViewEx view, float value) {
					// Shows "empty" for an index outside the labels built by refresh, such as -1.
					return (value<0 || value >= view.stickerItems.length) ? "empty" : view.stickerItems[(int)value];
				}
				
			},
			FACE_LOCATION(R.id.face_location, 0, Sticker.FaceLocationType.values().length - 1, DataType.INTEGER) {
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					item.faceLocationType = Sticker.FaceLocationType.values()[(int)value];
				}

				@Override
				float getValue(ViewEx view,  StickerItem item) {
					return item.faceLocationType.ordinal();
				}
				
				@Override
				String getStringValue(ViewEx view, float value) {
					return Sticker.FaceLocationType.values()[(int)value].toString();
				}				
			},				

			ANCHOR(R.id.anchor, 0, Sticker.AnchorType.values().length - 1, DataType.INTEGER) {
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					item.anchorType = Sticker.AnchorType.values()[(int)value];
				}

				@Override
				float getValue(ViewEx view,  StickerItem item) {
					return item.anchorType.ordinal();
				}

				@Override
				String getStringValue(ViewEx view, float value) {
					return Sticker.AnchorType.values()[(int)value].toString();
				}				
			},				
			/**
			 * Progress 0 or 1 stands for false or true.
			 */
			BLEND_OFF(R.id.blend_off_seekbar, 0, 1, DataType.INTEGER) {
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					// Writes to the selected sticker instead of the item, so the loop over group
					// items sets the same flag each time.
					view.getSelectedSticker().blendOff = value == 1;
				}

				@Override
				float getValue(ViewEx view,  StickerItem item) {
					return view.getSelectedSticker().blendOff ? 1 : 0;
				}

				@Override
				String getStringValue(ViewEx view, float value) {
					return Boolean.toString(value==1);
				}				
			},				
			/**
			 * With step 1 the bar max is 60 - 1 = 59, so progress 29 gives 29 * 1 + 1 = 30 fps.
			 */
			FPS(R.id.fps_seekbar, 1, 60, DataType.INTEGER) {
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					item.fps = (int)value;
				}

				@Override
				float getValue(ViewEx view,  StickerItem item) {
					return item.fps;
				}
			},				
			SCALE(R.id.scale_seekbar, 0.2f, 3){
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					item.scale = value;
				}

				@Override
				float getValue(ViewEx view,  StickerItem item) {
					return item.scale;
				}
			},

			
			TR_X(R.id.tr_x_seekbar, -1.2f, 1.2f) {
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					item.translateX = value;
				}

				@Override
				float getValue(ViewEx view, StickerItem item) {
					return item.translateX;
				}
			}, 

			TR_Y(R.id.tr_y_seekbar, -1.2f, 1.2f) {
					@Override
					void setValue(ViewEx view, final StickerItem item, float value) {
						item.translateY = value;
					}

				@Override
				float getValue(ViewEx view, StickerItem item) {
					return item.translateY;
				}
			}, 
			
			ZERO_Z(R.id.zero_z_seekbar, 1.5f, 10) {
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					// Static field, so the value applies to every sticker, not just the selected
					// item.
					Sticker.zeroZ = value;
				}
				
				@Override
				float getValue(ViewEx view, StickerItem item) {
					return Sticker.zeroZ;
				}
			},

			NEAR_Z(R.id.near_z_seekbar, 10, 500, DataType.INTEGER) {
				@Override
				void setValue(ViewEx view, final StickerItem item, float value) {
					// Also a static setting, stored as a whole number from 10 to 500.
					FaceDetection.Ctrl.offsetForSwDetection = (int)value;
				}				
				
				@Override
				float getValue(ViewEx view, StickerItem item) {
					return FaceDetection.Ctrl.offsetForSwDetection;
				}
			}; 
			
			private final int resId;
	    	/**
	    	 * Float settings default to DataType.FLOAT and its 0.005 step.
	    	 */
	    	OperationType(final int resId, float zeroValue, float maxValue) {
	    		this(resId, zeroValue, maxValue, DataType.FLOAT);
	    	}
	    	
	    	OperationType(final int resId, float zeroValue, float maxValue, DataType dataType) {
	    		this.resId = resId;
	    		this.zeroValue = zeroValue;
	    		this.maxValue = maxValue;
	    		this.dataType = dataType;
	    	}
	    	
			final float zeroValue;
			final float maxValue;
			private final DataType dataType;
			
			abstract void setValue(ViewEx view, final StickerItem item, final float value);
			
			abstract float getValue(ViewEx view, final StickerItem item);

			float getValue(ViewEx view,final ViewHolder vh) {
				// Inverse of update: progress times step plus zeroValue.
				return vh.sb.getProgress() * dataType.step + zeroValue;
			}

			ViewHolder build(ViewGroup vf, final ViewEx view) {
				final ViewHolder vh = new ViewHolder();
				vh.type = OperationType.this;
				vh.sb = (SeekBar)vf.findViewById(resId);
				// The label is taken as the third child of the seek bar's parent, so the layout
				// must keep that order.
				vh.tv = (TextView)((ViewGroup)(vh.sb.getParent())).getChildAt(2);

				// Number of steps between zeroValue and maxValue; for NEAR_Z it is (500 - 10) / 1
				// = 490.
				vh.sb.setMax((int)((maxValue-zeroValue) / dataType.step));
				vh.sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {			
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Fires both for drags and for setProgress calls from update. Only user
						// drags write the value, to the selected item and every item listed with
						// it. The label is refreshed either way.
						float value = getValue(view, vh);
						if (fromUser) {
							List<StickerItem> items = view.getSelectedItem();
							for (StickerItem item : items) {
								setValue(view, item, value);
							}			
						}
						vh.tv.setText(getStringValue(view, value));
					}
				});
				return vh;
			}

			String getStringValue(ViewEx view, float value) {
				return String.format("%.2f", value);
			}
			
			void update(ViewEx view, final StickerItem item, final ViewHolder vh) {
				// Converts the item's value back to progress, truncating toward zero; for FPS, 30
				// gives (30 - 1) / 1 = 29.
				int progress = (int)((getValue(view, item) - zeroValue) / dataType.step);
				vh.sb.setProgress(progress);
			}
	    }
		
		static class ViewHolder {
			OperationType type;
			SeekBar sb;
			TextView tv;

			public void update(ViewEx view, StickerItem item) {
				type.update(view, item, this);
			}
		}
		
		ViewHolder[] vhs;
		
		/**
		 * Returns the selected item followed by every item in the set for which isSameGroup with
		 * it returns true, so user edits reach a whole group. It returns an empty list when the
		 * index is out of range.
		 */
		public List<StickerItem> getSelectedItem() {
			List<StickerItem> ret;
			if (model.selectedItem < getSelected().getItems().size() && model.selectedItem >= 0) {
				StickerItem item = getSelected().getItems().get(model.selectedItem);
				ret = new ArrayList<>();
				ret.add(item);
				for (StickerItem i : getSelected().getItems()) {
					if (item.isSameGroup(i)) {
						ret.add(i);
					}
				}
			} else {
				ret = Collections.emptyList();
			}
			return ret;
		}
		
		Sticker getSelectedSticker() {
			StickerContainer c = StickerPopup.Model.container;
			int pos = tc.stickerPopup.model.selectedPosition;
			// Falls back to Sticker.NULL when the popup's selected position fails the range check,
			// so callers always get a sticker object.
			return pos < c.stickers.size() && pos > 0 ? c.stickers.get(tc.stickerPopup.model.selectedPosition) : Sticker.NULL;
		}
		
		StickerItems getSelected() {
			Sticker s = getSelectedSticker();
			StickerContainer c = StickerPopup.Model.container;
			// Looks up the item set in the shared container by the sticker's id.
			return c.getNonNullStickerItems(s.stickerId);
		}
		
		/**
		 * Labels shown by ITEM_SELECT, one per item; empty until refresh runs.
		 */
		String[] stickerItems = new String[0];
		private void refresh() {
			StickerItems sticker = getSelected();
			stickerItems = new String[sticker.getItems().size()];
			int i = 0;
			for (StickerItem item : sticker.getItems()) {
				// Each label is the index and the draw type, e.g. "0 " followed by the first
				// item's draw type.
				stickerItems[i] = Integer.toString(i) + " " + item.drawType.toString(); 
				i++;
			}
			// Picks the first item, or -1 for an empty set, which disables the bars.
			ctrl.setItem(sticker.getItems().size() > 0 ? 0 : -1);
		}

		public void updateSelectedItem() {
			// The previous set is re-enabled before it is replaced, so only the set now shown
			// stays disabled.
			lastItems.setEnabled(true);
			if (model.selectedItem < 0) {
				setLastItems(StickerItems.NULL);
				for (ViewHolder vh : vhs) {
					vh.sb.setEnabled(false);
				}
			} else {
				for (ViewHolder vh : vhs) {
					vh.sb.setEnabled(true);
				}
				StickerItems sticker = getSelected();
				StickerItem item = sticker.getItems().get(model.selectedItem);
				// setLastItems resets the ITEM_SELECT bar to progress 0 and a max of size - 1. The
				// update loop below then moves the bar back to the selected index, so this call
				// must run first.
				setLastItems(sticker);
				lastItems.setEnabled(false);

				List<StickerItem> itemsInGroup = getSelectedItem(); 
				for (StickerItem i : itemsInGroup) {
					// Items of the edited group are enabled one by one after the whole set was
					// disabled.
					i.enabled = true;
				}

				for (ViewHolder vh : vhs) {
					vh.update(this, item);
				}
			}
		}
		
		StickerItems lastItems = StickerItems.NULL; 
		
		/**
		 * Records the set now being edited and sizes the ITEM_SELECT bar to it; for 4 items the
		 * bar runs from 0 to 3.
		 */
		private void setLastItems(StickerItems targetItem) {
			lastItems = targetItem;
			
			vhs[OperationType.ITEM_SELECT.ordinal()].sb.setProgress(0);
			vhs[OperationType.ITEM_SELECT.ordinal()].sb.setMax(targetItem.getItems().size() - 1);
		}
	}
}
