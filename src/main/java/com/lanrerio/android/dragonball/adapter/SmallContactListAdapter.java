/*
 * Adds letter section headers to the contact list: each row reuses ContactListAdapter's binding
 * and, when it is the first row of its section, also shows the section letter. The SectionIndexer
 * methods map a row to a section number taken from the first character of sortLetters and back to
 * the first row of that section, which is also what bindView uses to decide where headers go.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ContactInfo;

import java.util.List;

public class SmallContactListAdapter extends ContactListAdapter implements SectionIndexer {
    public SmallContactListAdapter(Context context, List<ContactInfo> contactList) {
        super(context, contactList);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_small_contact_list;
    }

    @Override
    protected SubViewHolder getViewHolder(View v) {
        return new SubViewHolder(v);
    }

    /**
     * Extends the parent holder so the normal contact fields still bind, adding only the catalog
     * letter view.
     */
    protected class SubViewHolder extends ViewHolder {
        private TextView tvLetter;
        
        public SubViewHolder(View v) {
            super(v);
            
            tvLetter = (TextView) v.findViewById(R.id.catalog);
        }

        @Override
        public void bindView(final int position) {
            super.bindView(position);

            // Show the letter header only on the first item of each section
            int section = getSectionForPosition(position);
            int sectionStartPosition = getPositionForSection(section);
            if (position == sectionStartPosition) {
                tvLetter.setVisibility(View.VISIBLE);
                tvLetter.setText(getItem(position).sortLetters);
            } else {
                tvLetter.setVisibility(View.GONE);
            }
        }
        
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section number is the character code of the first sort letter, e.g. "B" gives 66;
        // the list is expected to be ordered by sortLetters so each section is one run of rows.
        return getItem(position).sortLetters.charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        // Linear scan for the first row whose upper-cased first letter equals the section code; it
        // returns -1 when no row matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = getItem(i).sortLetters;
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public Object[] getSections() {
        // No section titles are supplied to the SectionIndexer caller.
        return null;
    }
    
}
