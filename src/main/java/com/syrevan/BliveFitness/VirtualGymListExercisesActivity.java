/*
 * Lists the elements of one training plan in a plain ListView whose adapter is backed by names.
 * numSocio and idPlanoTreino arrive as string extras and are parsed on creation. onResume fetches
 * the plan again each time the screen comes back, so changes made in the editor show up on return.
 * Each element becomes one row, and the members of a set follow their set as extra rows. The
 * single menu action looks up the plan with the same id in the ListaPlanoTreino singleton and
 * opens the plan editor with it and its position.
 */
package com.syrevan.BliveFitness;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.BliveFitness.library.ListaPlanoTreino;
import com.syrevan.BliveFitness.library.RestClient;
import com.syrevan.BliveFitness.library.TrainingPlanInfo;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The elements of one of the member's plans, by name, with an action that opens the plan editor. */
public class VirtualGymListExercisesActivity extends AppCompatActivity {

    ListView listView;
    /**
     * Backing list of the adapter. It is cleared and refilled in place and followed by
     * notifyDataSetChanged, so the adapter never needs replacing.
     */
    ArrayList<String> names = new ArrayList<>();
    int numSocio;
    int idPlanoTreino;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        // Both extras must be numeric strings; if one is missing or not a number, parseInt throws
        // and the screen does not open.
        numSocio = Integer.parseInt(getIntent().getStringExtra("numSocio"));
        idPlanoTreino = Integer.parseInt(getIntent().getStringExtra("id_planoTreino"));
        getSupportActionBar().setTitle(getString(R.string.tp_plan_elements_title));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume, not only in onCreate, picks up edits made in screens opened
        // from here.
        getPlanElements();
    }

    private void getPlanElements() {
        // Falls back to the literal "accessToken" when no token is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RequestParams params = new RequestParams();
        params.put("fk_idPlanoTreino", idPlanoTreino);
        RestClient.get("apiTrainingPlan.php?method=getTrainingPlan", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    // Clearing first makes a second load replace the rows instead of appending to
                    // them.
                    names.clear();
                    JSONArray elements = json.getJSONArray("getPlanElements");
                    for (int i = 0; i < elements.length(); i++) {
                        JSONObject row = elements.getJSONObject(i);
                        // The phase is skipped when the server sent JSON null, which getString
                        // returns as the text "null". Example: alternative "A", phase "P1" and
                        // element "Squat" give the row "A · P1 · Squat".
                        String prefix = row.getString("descricaoAlternativa") + " · ";
                        if (!row.getString("descricaoFase").equals("null")) {
                            prefix += row.getString("descricaoFase") + " · ";
                        }
                        names.add(prefix + row.getString("descricaoElemento"));
                        // Each member of a set adds its own row after the set row. For example,
                        // set "S" with member "Row" under prefix "A · " gives "A · S · Row".
                        if (row.has("setElementsList")) {
                            JSONArray members = row.getJSONArray("setElementsList");
                            for (int j = 0; j < members.length(); j++) {
                                names.add(prefix + row.getString("descricaoElemento") + " · " + members.getJSONObject(j).getString("descricaoElemento"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // On a parse error the list shows a single message row instead of partial
                    // results.
                    names.clear();
                    names.add(getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }
                ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                names.clear();
                names.add(getString(R.string.no_comunication_message));
                ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the id that onOptionsItemSelected checks for.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.edit_plan_label).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // The loop has no break, so every plan whose id matches starts an editor, and none
            // starts if nothing matches. numEsquema is the position counted from 1.
            ArrayList<TrainingPlanInfo> planos = ListaPlanoTreino.getSingletonInstance().planos;
            for (int i = 0; i < planos.size(); i++) {
                if (planos.get(i).id_planoTreino == idPlanoTreino) {
                    Intent intent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAtivity.class);
                    intent.putExtra("edit", true);
                    intent.putExtra("numSocio", numSocio);
                    intent.putExtra("numEsquema", i + 1);
                    intent.putExtra("trainingPlanInfo", planos.get(i));
                    startActivity(intent);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
