/*
 * Checks once, on first use, whether Build.MODEL matches one of five device profiles, and exposes
 * per-device brightness flags. The flags are a minimum window brightness, a fallback for a dim
 * default, and a custom maximum. The singleton is built lazily through InstanceHolder, and
 * BrightnessController and BrightnessSetting read it when converting or defaulting levels.
 * Profiles are tried in order and the first match sets the flags.
 */
package com.cloud.reader.setting.screen;

import android.os.Build;

/**
 * 设备亮度兼容性
 */
public class DeviceBrightnessCompat {
	private boolean minBrightnessFix;
	private boolean brightnessFix;
	private boolean hasCustomMax;
	private DeviceProfile profile;

	public static DeviceBrightnessCompat getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * With no match, every flag stays false and the minimum stays 0.
	 */
	private DeviceBrightnessCompat() {
		profile = new DeviceProfile();
		profile.model = Build.MODEL;
		profile.minBrightness = 0.0F;
		minBrightnessFix = false;
		brightnessFix = false;
		hasCustomMax = false;
		if (profile.equals(DeviceModels.zteProfile)) {
			minBrightnessFix = true;
			brightnessFix = true;
			profile.minBrightness = DeviceModels.zteProfile.minBrightness;
		}
		else if (profile.equals(DeviceModels.miProfile)) {
			minBrightnessFix = true;
			profile.minBrightness = DeviceModels.miProfile.minBrightness;
		}
		else if (profile.equals(DeviceModels.meizuProfile)) {
			minBrightnessFix = true;
			profile.minBrightness = DeviceModels.meizuProfile.minBrightness;
		}
		else if (profile.equals(DeviceModels.m032Profile)) {
			// This profile sets only a custom maximum of 155; its minimum flag stays off.
			hasCustomMax = true;
			profile.maxBrightness = DeviceModels.m032Profile.maxBrightness;
		}
		else if (profile.equals(DeviceModels.huaweiProfile)) {
			minBrightnessFix = true;
			brightnessFix = true;
			profile.minBrightness = DeviceModels.huaweiProfile.minBrightness;
		}
	}

	public boolean needsMinBrightness() {
		return minBrightnessFix;
	}

	public boolean needsBrightnessFix() {
		return brightnessFix;
	}

	public boolean hasCustomMaxBrightness() {
		return hasCustomMax;
	}

	/**
	 * Returns 0 when the device has no minimum fix, so callers get a harmless floor without
	 * checking the flag.
	 */
	public float getMinBrightness() {
		return minBrightnessFix ? profile.minBrightness : 0.0F;
	}

	public int getMaxBrightness() {
		return hasCustomMax ? profile.maxBrightness : 0;
	}

	/**
	 * Only the profile with minimum 0.04 is remapped, linearly into 0.47–1.0: 0.0 gives 0.47, 0.5
	 * gives 0.735 and 1.0 gives 1.0. Other devices pass through unchanged.
	 */
	public float adjustBrightness(float brightness) {
		if (profile.equals(DeviceModels.meizuProfile)) {
			return 0.47F + 0.53F * brightness;
		}
		return brightness;
	}

	private static class DeviceModels {

		public static final DeviceProfile zteProfile = new DeviceProfile(
				"ZTE-U V880", 0.05882353F);
		public static final DeviceProfile miProfile = new DeviceProfile(
				"MI 1S", 0.01F);
		public static final DeviceProfile meizuProfile = new DeviceProfile(
				"meizu_m9", 0.04F);
		public static final DeviceProfile m032Profile = new DeviceProfile(
				"M032", 0.0F, 155);
		public static final DeviceProfile huaweiProfile = new DeviceProfile(
				"HUAWEI U9510E", 0.1F);
	}

	private static class DeviceProfile {
		public String model;
		public float minBrightness;
		public int maxBrightness;

		public DeviceProfile() {
		}

		public DeviceProfile(String model, float minBrightness) {
			this.model = model;
			this.minBrightness = minBrightness;
		}

		public DeviceProfile(String model, float minBrightness,
				int maxBrightness) {
			this.model = model;
			this.minBrightness = minBrightness;
			this.maxBrightness = maxBrightness;
		}

		/**
		 * After an identity check, this matches when this model equals or starts with the other
		 * model. The relation is not symmetric, so the device profile must be the receiver.
		 */
		@Override
		public boolean equals(Object o) {
			boolean bool = super.equals(o);
			if (!bool && o != null && (o instanceof DeviceProfile)) {
				DeviceProfile profile = (DeviceProfile) o;
				if (model.equals(profile.model)
						|| model.startsWith(profile.model)) {
					bool = true;
				}
			}
			return bool;
		}
	}

	private static class InstanceHolder {
		public static final DeviceBrightnessCompat instance = new DeviceBrightnessCompat();
	}
}
