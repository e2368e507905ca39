/*
 * Lets the user search Twitch games by name and pick one. Submitting cancels any earlier search,
 * sends a tagged request through the shared queue, and switches between loading, result and empty
 * views. TwitchJsonParser turns the reply into names for the adapter. Tapping a result passes its
 * name to the GameSelectListener and dismisses the dialog. showWithListener clears the query and
 * the results before each show.
 */
package com.dravelor.livestreaming.videoeditor.twitch.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchApi;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchJsonParser;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchRequest;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchRequestQueue;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchSession;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecDialog;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

public class TwitchSearchDialog extends RecDialog implements View.OnClickListener {
    private GameAdapter gameAdapter;
    private View loadingView;
    private View emptyView;
    /**
     * Set by showWithListener; if it is null, tapping a result only dismisses the dialog.
     */
    private GameSelectListener selectListener;
    private EditText searchField;
    private RecyclerView resultList;

    public interface GameSelectListener {
        void onGameSelected(String gameName);
    }

    /**
     * Each value shows exactly one of the result, loading and empty views; see showState.
     */
    protected enum LoadState {
        LOADING,
        NORMAL,
        EMPTY
    }

    /**
     * Keeps its own list of names. setGames ignores null, so only a non-null list replaces the
     * contents.
     */
    private class GameAdapter extends RecyclerView.Adapter<GameViewHolder> {
        final ArrayList<String> games = new ArrayList();

        GameAdapter() {
        }

        @Override
        public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
            holder.bind(this.games.get(position));
        }

        @Override
        @NonNull
        public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the enclosing dialog's context, attached to no parent yet.
            return new GameViewHolder(LayoutInflater.from(context).inflate(R.layout.item_twitch_game, parent, false));
        }

        /**
         * addAll copies the names, so later changes to the caller's list do not reach the adapter.
         */
        public void setGames(ArrayList<String> names) {
            if (names != null) {
                this.games.clear();
                this.games.addAll(names);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return this.games.size();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the submit button is handled; any other click does nothing.
        if (id == R.id.search_submit) {
            String query = this.searchField.getText().toString();
            // An empty query sends nothing and leaves the current state as it is.
            if (!TextUtils.isEmpty(query)) {
                // Cancelling the previous search first stops a slow earlier reply from overwriting
                // this one's results.
                TwitchRequestQueue.cancelRequests("twitch_search");
                showState(LoadState.LOADING);
                // Uri.encode escapes the query, so "Dota 2" becomes "Dota%202". No Client-ID or
                // token is set, so only the Accept header is sent.
                TwitchRequestQueue.addRequest(new TwitchRequest(Request.Method.GET, TwitchApi.apiHost() + "/kraken/search/games?query=" + Uri.encode(query), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.log("TwitchCreate", "Search " + response);
                        ArrayList<String> list = TwitchJsonParser.parseGameNames(response);
                        // A null and an empty result both show the empty view. The previous names
                        // stay in the adapter, hidden.
                        if (list == null || list.size() <= 0) {
                            TwitchSearchDialog.this.showState(LoadState.EMPTY);
                            return;
                        }
                        TwitchSearchDialog.this.showState(LoadState.NORMAL);
                        TwitchSearchDialog.this.gameAdapter.setGames(list);
                        // Returns to the top so a new result list is not shown at the old scroll
                        // offset.
                        TwitchSearchDialog.this.resultList.scrollToPosition(0);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log("TwitchCreate", "error " + error);
                        // Any failure also shows the empty view, so "no games" and an error look
                        // the same to the user.
                        TwitchSearchDialog.this.showState(LoadState.EMPTY);
                    }
                }), "twitch_search");
            }
        }
    }

    /**
     * Finds all three state views before showState runs, since showState touches each of them.
     */
    public TwitchSearchDialog(@NonNull Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_twitch_search, null);
        this.searchField = contentView.findViewById(R.id.search_edit);
        this.resultList = contentView.findViewById(R.id.search_result);
        this.resultList.setLayoutManager(new LinearLayoutManager(this.context));
        this.gameAdapter = new GameAdapter();
        this.resultList.setAdapter(this.gameAdapter);
        this.loadingView = contentView.findViewById(R.id.search_loading);
        this.emptyView = contentView.findViewById(R.id.search_empty);
        contentView.findViewById(R.id.search_submit).setOnClickListener(this);
        showState(LoadState.NORMAL);
        setPanelView(contentView);
        setTitle(R.string.twitch_search_title);
        setCloseButtonVisibility(true);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setWidth(this.context.getResources().getDimensionPixelOffset(R.dimen.dialog_width));
    }

    /**
     * Exactly one of the three views is visible; the other two are gone.
     */
    public void showState(LoadState state) {
        this.resultList.setVisibility(state == LoadState.NORMAL ? View.VISIBLE : View.GONE);
        this.loadingView.setVisibility(state == LoadState.LOADING ? View.VISIBLE : View.GONE);
        this.emptyView.setVisibility(state == LoadState.EMPTY ? View.VISIBLE : View.GONE);
    }

    public void showWithListener(TwitchSession session, GameSelectListener selectListener) {
        this.selectListener = selectListener;
        this.searchField.setText("");
        // Passes an empty list rather than null, because setGames ignores null and would keep old
        // results.
        this.gameAdapter.setGames(new ArrayList());
        showState(LoadState.NORMAL);
        super.show();
    }

    /**
     * Keeps the bound name so a click reports the row's current game.
     */
    private class GameViewHolder extends RecyclerView.ViewHolder {
        String gameName;
        TextView nameView;

        public GameViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.game_name);
            // Set once per holder and reads gameName at click time, so a recycled holder reports
            // the name bound last. The dialog is dismissed even when no listener is set.
            itemView.findViewById(R.id.game_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TwitchSearchDialog.this.selectListener != null) {
                        TwitchSearchDialog.this.selectListener.onGameSelected(GameViewHolder.this.gameName);
                    }
                    TwitchSearchDialog.this.dismiss();
                }
            });
        }

        public void bind(String name) {
            this.gameName = name;
            this.nameView.setText(name);
        }
    }
}
