package com.quavitec.privacy.fragments;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;

// Lookup tables mapping enum positions to switch case numbers
public class DataTabFragment$7 {
	/**
	 * Each table maps an enum position to a case number; zero means no case matches.
	 */
	public static final int[] $SwitchMap$com$ultimate$privacy$enums$datasaver$UserGlobalWhiteListSettingStatus = new int[UserGlobalWhiteListSettingStatus.values().length];
	public static final int[] $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow;
	public static final int[] $SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType;

	static {
		try {
			// Positions are written as fixed numbers, not read from the enum, so reordering the
			// constants misaligns these tables. Here ESSENTIAL at position 1 selects case 1.
			UserGlobalWhiteListSettingStatus status = UserGlobalWhiteListSettingStatus.ESSENTIAL;
			$SwitchMap$com$ultimate$privacy$enums$datasaver$UserGlobalWhiteListSettingStatus[1] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			UserGlobalWhiteListSettingStatus status = UserGlobalWhiteListSettingStatus.OFF;
			$SwitchMap$com$ultimate$privacy$enums$datasaver$UserGlobalWhiteListSettingStatus[0] = 2;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow = new int[BackgroundDataAllow.values().length];
		try {
			BackgroundDataAllow allow = BackgroundDataAllow.NA;
			// NA at position 2 selects case 1, YES at 0 case 2, NO at 1 case 3.
			$SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow[2] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			BackgroundDataAllow allow = BackgroundDataAllow.YES;
			$SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow[0] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			BackgroundDataAllow allow = BackgroundDataAllow.NO;
			$SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow[1] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType = new int[WhiteListRuleType.values().length];
		try {
			WhiteListRuleType markAsWhitelist = WhiteListRuleType.markAsWhitelist;
			// markAsWhitelist, markAsBlacklist and appDefaults take positions 0, 1 and 2 and cases
			// 1, 2 and 3.
			$SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType[0] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			WhiteListRuleType markAsBlacklist = WhiteListRuleType.markAsBlacklist;
			$SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType[1] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			WhiteListRuleType appDefaults = WhiteListRuleType.appDefaults;
			$SwitchMap$com$ultimate$privacy$enums$datasaver$WhiteListRuleType[2] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
