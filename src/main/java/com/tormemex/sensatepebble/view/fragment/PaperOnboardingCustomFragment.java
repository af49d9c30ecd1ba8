package com.tormemex.sensatepebble.view.fragment;

import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import java.util.ArrayList;

/**
 * The library's onboarding fragment, which keeps the change listener set on it.
 */
public class PaperOnboardingCustomFragment extends PaperOnboardingFragment {

    /**
     * Hands the pages over in the arguments, as the library's own newInstance does.
     */
    public static PaperOnboardingCustomFragment newInstance(ArrayList<PaperOnboardingPage> elements) {
        PaperOnboardingCustomFragment fragment = new PaperOnboardingCustomFragment();
        fragment.setArguments(PaperOnboardingFragment.newInstance(elements).getArguments());
        return fragment;
    }
}
