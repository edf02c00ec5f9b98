/*
 * Lists the trips with a reported lost object for the navigation drawer. onCreateView sets up a
 * vertical list and calls loadData, which shows the activity's progress indicator and asks
 * ActionsCenter for the list. On the UI thread, loadData then either installs a LostObjectAdapter
 * over the answer or shows the error's message. The adapter binds one ViewHolder per item, reading
 * every field from the item's Results fragment and setting a field only when its part of the
 * result is present.
 */
package cu.pyxel.dtaxidriver.views;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.LostObjectsDriverQuery;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.ActionsCenter;
import cu.pyxel.dtaxidriver.fragment.Results;
import cu.pyxel.dtaxidriver.utils.DateConverter;
import cu.pyxel.dtaxidriver.utils.DateFormatter;

import java.text.ParseException;
import java.util.List;

/**
 * The drawer's "Objetos Perdidos": the trips in which a client reported a lost object, with the
 * client, the phone, the trip's date and its addresses.
 */
public class LostObjectFragment extends ParentOfAllFragment {

    /**
     * Set in onCreateView before loadData runs, since the success callback installs the adapter on
     * it.
     */
    private RecyclerView recyclerView;

    /**
     * Made like the drawer's other fragments; the list needs no parameters.
     */
    public static LostObjectFragment newInstance(String param1, String param2) {
        return new LostObjectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lost_objects, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.lost_objects_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Runs on every view creation, so coming back to the fragment fetches the list again; the
        // navigation activity can also call loadData to reload.
        loadData();
        return view;
    }

    @Override
    public void loadData() {
        ((NavigationActivity) getActivity()).showProgress(true);
        // Each callback switches to the UI thread before touching views and hides the progress
        // shown above, so the indicator ends on success and on error alike.
        ActionsCenter.getTheInstance((DtaxiDriver) getActivity().getApplication()).getLostObjects(new ActionsCenter.WebServiceCommunicationListener() {
            @Override
            public void onWsSuccess(final Object result, int taskId) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The answer is cast without a check, and each reload puts a new adapter
                        // in place of the earlier one.
                        recyclerView.setAdapter(new LostObjectAdapter((List<LostObjectsDriverQuery.DemandListLostFound>) result));
                        ((NavigationActivity) getActivity()).showProgress(false);
                    }
                });
            }

            @Override
            public void onWsError(final Exception error, int errorCode, Object data, int taskId) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((NavigationActivity) getActivity()).showErrorMessage(error.getMessage());
                        ((NavigationActivity) getActivity()).showProgress(false);
                    }
                });
            }
        }, -1);
    }

    class LostObjectAdapter extends RecyclerView.Adapter<ViewHolder> {
        private final List<LostObjectsDriverQuery.DemandListLostFound> list;

        /**
         * Keeps the given list rather than a copy; the item count and positions read it directly.
         */
        LostObjectAdapter(List<LostObjectsDriverQuery.DemandListLostFound> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lost_object_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Every shown field comes from this Results fragment of the item.
            Results demand = list.get(position).fragments().results();

            // Checked first, since calling fullname on a missing client would throw.
            if (demand.client() != null) {
                holder.client.setText(demand.client().fullname());
                holder.phone.setText(demand.client().phone());
            }
            // The server's date is converted and formatted for display; when it can't be parsed,
            // the raw string is shown rather than leaving the row without a date.
            try {
                holder.date.setText(new DateFormatter(DateConverter.convertFromJS(demand.date())).formatDate());
            } catch (ParseException e) {
                holder.date.setText(demand.date());
            }
            // Each address and the lost-object description is optional and is set only when
            // present.
            if (demand.originAddress() != null)
                holder.from.setText(demand.originAddress().addressText());
            if (demand.destinationAddress() != null)
                holder.to.setText(demand.destinationAddress().addressText());
            if (demand.lostFound() != null)
                holder.description.setText(demand.lostFound().description());
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated row, so binding only has to set the texts.
         */
        final TextView client, phone, date, from, to, description;

        ViewHolder(View itemView) {
            super(itemView);
            client = (TextView) itemView.findViewById(R.id.lost_object_client);
            phone = (TextView) itemView.findViewById(R.id.lost_object_phone);
            date = (TextView) itemView.findViewById(R.id.lost_object_date);
            from = (TextView) itemView.findViewById(R.id.lost_object_from);
            to = (TextView) itemView.findViewById(R.id.lost_object_to);
            description = (TextView) itemView.findViewById(R.id.lost_object_description);
        }
    }
}
