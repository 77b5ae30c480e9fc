/*
 * Shows contacts as name and email rows in a suggestion list and narrows them as the user types.
 * The constructor keeps the caller's list as the shown data and makes a separate copy to search.
 * nameFilter matches the typed text against each contact's name or email, ignoring case, and then
 * swaps the matches into the adapter. getView draws rows from the current contents.
 * convertResultToString hands a chosen suggestion's email, not its name, back to the text field.
 */
package com.lanvavia.a_man.keeper.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavia.a_man.keeper.R;
import com.lanvavia.a_man.keeper.models.Emails;

import java.util.ArrayList;
import java.util.List;

public class EmailsAdapter extends ArrayAdapter<Emails> {
    private Context context;
    /**
     * items is the same list given to super, so clear() and addAll() in publishResults edit it and
     * getView then reads the filtered rows. tempItems is the full set that every search starts
     * from.
     */
    private List<Emails> items, tempItems;
    private List<Emails> suggestions;

    public EmailsAdapter(Context context, int resource, List<Emails> data) {
        super(context, resource, data);
        this.context = context;
        this.items = data;
        // untouched copy that the filter searches in
        tempItems = new ArrayList<Emails>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; only a missing one is inflated from the shared colab row
        // layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_colab_info, parent, false);
        }
        Emails contact = items.get(position);
        if (contact != null) {
            TextView lblName = view.findViewById(R.id.name);
            TextView lblEmail = view.findViewById(R.id.email);
            ImageView remove = view.findViewById(R.id.remove);
            // The layout carries a remove icon for the collaborator list; suggestions hide it.
            remove.setVisibility(View.GONE);
            if (lblName != null && lblEmail != null) {
                lblName.setText(contact.getName());
                lblEmail.setText(contact.getEmail());
            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Emails) resultValue).getEmail();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults;
            if (constraint != null) {
                // Each run fills a list of its own, so a run that starts before the last one's
                // results are shown leaves them as they are.
                suggestions = new ArrayList<>();
                for (Emails people : tempItems) {
                    // Both sides are lower-cased before contains, so typing "AN" matches a name
                    // such as "Joanna". A match on either the name or the email is enough.
                    if (people.getName().toLowerCase().contains(constraint.toString().toLowerCase()) || people.getEmail().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(people);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            } else {
                filterResults = new FilterResults();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Emails> filterList = (ArrayList<Emails>) results.values;
            // With no matches the rows shown before stay in place rather than being cleared.
            if (results != null && results.count > 0) {
                clear();
                addAll(filterList);
                notifyDataSetChanged();
            }
        }
    };
}
