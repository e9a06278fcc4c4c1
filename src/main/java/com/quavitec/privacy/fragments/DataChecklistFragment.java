package com.quavitec.privacy.fragments;

/**
 * Data tab of the checklist: the same list as the privacy tab for the ChecklistItem rows of
 * category "data".
 */
public class DataChecklistFragment extends PrivacyChecklistFragment {

    @Override
    public String getChecklistCategory() {
        return "data";
    }
}
