/*
 * Fragment that lists the demands returned by ActionsCenter.getChatClients and opens ChatActivity
 * for the demand of a tapped row. loadData fetches the list, and on success loadList builds a
 * fresh adapter. That adapter picks an unread or normal row layout by checking each demand id
 * against ActionsCenter's unread id set. Data loads when the view is created, on swipe-to-refresh,
 * and when a ChatActivity started from a row returns. The host activity is cast to
 * NavigationActivity, which shows the progress indicator and errors.
 */
package cu.pyxel.dtaxidriver.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import cu.pyxel.dtaxidriver.ChatClientListQuery;
import cu.pyxel.dtaxidriver.DtaxiDriver;
import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.common.ActionsCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChatListFragment extends ParentOfAllFragment {
    private String mParam1;
    private String mParam2;
    private ChatAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    public ChatListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ChatListFragment.
     */
    public static ChatListFragment newInstance(String param1, String param2) {
        ChatListFragment fragment = new ChatListFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_menu);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ll_refresh_layout);
        // A pull on the refresh layout reloads the list through loadData.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            loadData();
                        }
                    }
            );
        }

        // The first load happens when the view is created, before the view is returned.
        loadData();
        return view;
    }

    /**
     * Replaces the adapter, animator and layout manager on every call, so the list is rebuilt
     * rather than updated.
     */
    private void loadList(List<ChatClientListQuery.DemandsByStatesV2> list) {
        ActionsCenter center = ActionsCenter.getTheInstance((DtaxiDriver) getActivity().getApplication());
        // Fetched again on each load, and each row's layout is chosen against this set.
        Set<String> unreaded = center.getUnreadMessagesDemandIdSet();
        adapter = new ChatAdapter(getActivity(), list, unreaded);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // New rows fade in over 2000 ms; removals take 600 ms.
        animator.setAddDuration(2000);
        animator.setRemoveDuration(600);

        recyclerView.setItemAnimator(animator);
        // Item changes are declared not to alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Called on every reload; the divider decoration is added only on the first.
        if (recyclerView.getItemDecorationCount() == 0)
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows progress on the host, then asks ActionsCenter for the list; both callbacks hide the
     * progress and stop the refresh spinner on the UI thread.
     */
    @Override
    public void loadData() {
        ((NavigationActivity) getActivity()).showProgress(true);
        // The callbacks call getActivity() later; if the fragment has detached by then it returns
        // null and the answer is left unshown.
        ActionsCenter.getTheInstance((DtaxiDriver) getActivity().getApplication()).getChatClients(new ActionsCenter.WebServiceCommunicationListener() {
            @Override
            public void onWsError(final Exception e, int callerViewId, Object result, int operationId) {
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because it runs later, and the
                        // fragment can detach in between.
                        if (getActivity() == null)
                            return;
                        ((NavigationActivity) getActivity()).showErrorMessage(e.getMessage());
                        ((NavigationActivity) getActivity()).showProgress(false);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onWsSuccess(Object result, int operationId) {
                // result is expected to be a list of ChatClientListQuery.DemandsByStatesV2; it is
                // copied into a final list that the runnable can capture.
                List<ChatClientListQuery.DemandsByStatesV2> tempResult = (List<ChatClientListQuery.DemandsByStatesV2>) result;

                final List<ChatClientListQuery.DemandsByStatesV2> demandLists = new ArrayList<>();

                for (ChatClientListQuery.DemandsByStatesV2 demandlist : tempResult) {
                    demandLists.add(demandlist);
                }

                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        // loadList runs here on the UI thread because it touches the RecyclerView.
                        loadList(demandLists);
                        ((NavigationActivity) getActivity()).showProgress(false);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }, -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 568 is the request code used when a row opens ChatActivity, so every return from a chat
        // reloads the list, whatever the result code.
        if (requestCode == 568) {
            loadData();
        }
    }

    /**
     * Inner rather than static, so a row click can call the fragment's startActivityForResult and
     * the answer reaches this fragment's onActivityResult.
     */
    class ChatAdapter extends RecyclerView.Adapter  {
        private Context context;
        private final List<ChatClientListQuery.DemandsByStatesV2> list;
        private Set<String> unreaded;

        /**
         * Keeps the context for building the ChatActivity intent, plus the list and unread set it
         * reads from.
         */
        public ChatAdapter(Context context, final List<ChatClientListQuery.DemandsByStatesV2> list, Set<String> unreaded) {
            this.context = context;
            this.list = list;
            this.unreaded = unreaded;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View v = null;
            // View type 1 uses the unread row layout and any other uses the normal one; both
            // layouts must contain every id that ViewHolder looks up.
            if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item_unread, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false);
            }

            return new ViewHolder(v);
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 when the row's demand id is in the unread set and 0 otherwise; the set
            // must not be null.
            ChatClientListQuery.DemandsByStatesV2 entity = list.get(position);
            String id = entity.id();
            if (unreaded.contains(id)) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Every field is null-checked; a missing value leaves that view as it was.
            if (list.get(position).client() != null && list.get(position).client().fullname() != null) {
                viewHolder.clientName.setText(list.get(position).client().fullname());
            }

            if (list.get(position).client() != null && list.get(position).client().profileImageId() != null) {
                // The image URL is BASE_URL followed by rest/profile-image/ and the id, so id abc
                // gives BASE_URL + rest/profile-image/abc; Picasso loads it into the circular
                // view.
                Picasso.with(viewHolder.profileImage.getContext()).load(DtaxiDriver.BASE_URL.concat("rest/profile-image/").concat(list.get(position).client().profileImageId())).into(viewHolder.profileImage);
            }
            // The origin address fills the demandFrom view and the destination fills demandTo.
            if (list.get(position).destinationAddress() != null && list.get(position).destinationAddress().addressText() != null) {
                viewHolder.demandTo.setText(list.get(position).destinationAddress().addressText());
            }

            if (list.get(position).originAddress() != null && list.get(position).originAddress().addressText() != null) {
                viewHolder.demandFrom.setText(list.get(position).originAddress().addressText());
            }

            // Rows without a demand id get no click handler, since ChatActivity loads nothing
            // without one.
            if (list.get(position).id() != null) {
                viewHolder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The intent carries the demand id under ChatActivity's DEMAND_ID_PARAM
                        // key.
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra(ChatActivity.DEMAND_ID_PARAM, list.get(position).id());
                        // Started from the fragment with code 568, so the reload in
                        // onActivityResult follows when the chat closes.
                        startActivityForResult(intent, 568);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    /**
     * Looks up the row's views once, when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView clientName;
        public final CircularImageView profileImage;
        public final View card;
        public final TextView demandFrom, demandTo;

        public ViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card_view_item);
            clientName = (TextView) itemView.findViewById(R.id.text_view_client_name);
            demandFrom = (TextView) itemView.findViewById(R.id.text_view_demand_from);
            demandTo = (TextView) itemView.findViewById(R.id.text_view_demand_to);
            profileImage = (CircularImageView) itemView.findViewById(R.id.image_view_item);
        }
    }

}
