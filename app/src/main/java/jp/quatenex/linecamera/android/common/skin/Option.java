/*
 * Immutable set of four skinning flags that ResType reads while restyling views. Each flag is
 * false unless a Builder setter turns it on. deepCopyFlag is read by updateDrawableIfLayerDrawable
 * and passed to StyleGuide.build, rippleFlag wraps multi-guide backgrounds, stateless goes to
 * StyleGuide.build, and dontApplyText skips the text-colour pass after compound drawables. The
 * static presets cover the common mixes: STATELESS also deep-copies, while STATELESS_NO_COPY does
 * not.
 */
package jp.quatenex.linecamera.android.common.skin;

public class Option {

	public static Option DEFAULT = new Builder().build();
	public static Option DEEPCOPY = new Builder().deepCopy(true).build();
	public static Option RIPPLE = new Builder().ripple(true).build();
	public static Option RIPPLE_DEEPCOPY = new Builder().deepCopy(true).ripple(true).build();
	public static Option STATELESS = new Builder().stateless(true).deepCopy(true).build();
	public static Option STATELESS_NO_COPY = new Builder().stateless(true).build();

	public final boolean deepCopyFlag;
	public final boolean rippleFlag;
	public final boolean stateless;
	public final boolean dontApplyText;

	/**
	 * Copies the builder's flags once, so later changes to the builder do not alter an Option
	 * already built.
	 */
	public Option(Builder builder) {
		deepCopyFlag = builder.deepCopyFlag;
		rippleFlag = builder.rippleFlag;
		stateless = builder.stateless;
		dontApplyText = builder.dontApplyText;
	}

	public static class Builder {

		private boolean deepCopyFlag;
		private boolean rippleFlag;
		private boolean stateless;
		private boolean dontApplyText;

		public Builder deepCopy(boolean deepCopyFlag) {
			this.deepCopyFlag = deepCopyFlag;
			return this;
		}

		public Builder ripple(boolean rippleFlag) {
			this.rippleFlag = rippleFlag;
			return this;
		}

		public Builder stateless(boolean stateless) {
			this.stateless = stateless;
			return this;
		}

		public Builder dontApplyText(boolean dontApplyText) {
			this.dontApplyText = dontApplyText;
			return this;
		}

		public Option build() {
			return new Option(this);
		}
	}

}
