package com.zenvetec.jetscanlite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A placeholder fragment containing a simple view.
 */
public class ViewAsTextActivity$PlaceholderFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static ViewAsTextActivity$PlaceholderFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments so it survives when the framework recreates
        // the fragment.
        ViewAsTextActivity$PlaceholderFragment fragment = new ViewAsTextActivity$PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate this fragment.
     */
    public ViewAsTextActivity$PlaceholderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_as_text, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.txt_page);
        // Zero-based page index; it must be below the document's page count.
        int section_number = getArguments().getInt(ARG_SECTION_NUMBER);
        textView.setText(Document.getDoc().getPage(section_number).getOCRText());
        return rootView;
    }
}
