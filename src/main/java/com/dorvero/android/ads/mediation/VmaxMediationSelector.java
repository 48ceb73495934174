package com.dorvero.android.ads.mediation;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Hands a mediated native ad's views to its partner. No partner SDK is bundled, so there is
 * nothing to hand them to.
 */
public class VmaxMediationSelector {

	public void handleMediationImpression(ViewGroup container, View target, List<View> clickables) {
	}
}
