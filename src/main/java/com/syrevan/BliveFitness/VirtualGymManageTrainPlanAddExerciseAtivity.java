/*
 * Lets the user pick plan elements from the gym's catalogue. onCreate reads the flags from the
 * extras, wires the three tab buttons that swap the displayed list, and starts loadCatalogue. The
 * fetched reply is turned by fillCatalogue into three Item lists, and one of them is shown first.
 * selected lives across tab switches: show ticks again every row whose item is in it, so choices
 * made in several tabs add up. In single selection a tap returns straight away; otherwise the
 * confirm button returns everything ticked.
 */
package com.syrevan.BliveFitness;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.BliveFitness.library.RestClient;
import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton.Item;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The catalogue behind the training-plan editor's request 30000: exercises, group classes
 * ("openGC") or sets ("openSet") from apiTrainingPlan.php?method=getPlanElementsCatalogue. Returns
 * resultCode 10001 with "addedExercises", the chosen elements as Items.
 */
public class VirtualGymManageTrainPlanAddExerciseAtivity extends AppCompatActivity {

    ListView listViewCatalogue;
    Button buttonExercises, buttonGroupClasses, buttonSets, buttonConfirm;
    ArrayList<Item> exercises = new ArrayList<>();
    ArrayList<Item> groupClasses = new ArrayList<>();
    ArrayList<Item> sets = new ArrayList<>();
    /**
     * The list currently on screen; list positions index into it, because show builds the adapter
     * rows from this same list.
     */
    ArrayList<Item> shown = new ArrayList<>();
    /**
     * Elements chosen so far, in the order they were ticked, across all three tabs.
     */
    ArrayList<Item> selected = new ArrayList<>();
    Bundle bundle;
    boolean singleSelection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_train_plan_add_exercise);
        getSupportActionBar().setTitle(R.string.tpf_catalogue_title);
        // Missing extras count as an empty bundle, so every flag is false: multiple selection, all
        // tabs visible, exercises first.
        bundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        singleSelection = bundle.getBoolean("singleSelection");

        listViewCatalogue = findViewById(R.id.listViewCatalogue);
        buttonExercises = findViewById(R.id.buttonCatalogueExercises);
        buttonGroupClasses = findViewById(R.id.buttonCatalogueGroupClasses);
        buttonSets = findViewById(R.id.buttonCatalogueSets);
        buttonConfirm = findViewById(R.id.buttonCatalogueConfirm);

        buttonGroupClasses.setVisibility(bundle.getBoolean("hideGC") ? View.GONE : View.VISIBLE);
        buttonSets.setVisibility(bundle.getBoolean("hideSets") ? View.GONE : View.VISIBLE);
        buttonConfirm.setVisibility(singleSelection ? View.GONE : View.VISIBLE);
        // In single mode no tick is kept, because a tap returns immediately.
        listViewCatalogue.setChoiceMode(singleSelection ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);

        buttonExercises.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(exercises);
            }
        });
        buttonGroupClasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(groupClasses);
            }
        });
        buttonSets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(sets);
            }
        });
        listViewCatalogue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = shown.get(position);
                if (singleSelection) {
                    selected.clear();
                    selected.add(item);
                    confirm();
                } else if (listViewCatalogue.isItemChecked(position)) {
                    selected.add(item);
                } else {
                    selected.remove(item);
                }
            }
        });
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        // Until the reply arrives all three lists are empty, so the tab buttons show empty lists.
        loadCatalogue();
    }

    private void show(ArrayList<Item> items) {
        // Takes the list itself, not a copy, so later clicks read the same items the rows came
        // from.
        shown = items;
        String[] weekdays = getResources().getStringArray(R.array.tpf_weekdays);
        ArrayList<String> rows = new ArrayList<>();
        for (Item item : items) {
            String row = item.desc;
            if (item.tag.equals("groupclasses")) {
                // dia_semana 0 is Monday, as the editor reads it.
                row += " - " + weekdays[Integer.parseInt(item.otherParams.get("dia_semana")) % 7] + " " + item.otherParams.get("hora");
            }
            rows.add(row);
        }
        listViewCatalogue.setAdapter(new ArrayAdapter<>(this,
                singleSelection ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice, rows));
        // A new adapter starts with nothing ticked, so ticks for items already selected are
        // restored after each rebuild.
        for (int i = 0; i < items.size(); i++) {
            listViewCatalogue.setItemChecked(i, selected.contains(items.get(i)));
        }
    }

    private void confirm() {
        Intent result = new Intent();
        // In single mode this is a one-item list holding the tapped element.
        result.putExtra("addedExercises", selected);
        setResult(10001, result);
        finish();
    }

    private void loadCatalogue() {
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        RequestParams params = new RequestParams();
        // Same two-step lookup as elsewhere: the current gym's name is the key under which login
        // stored its id.
        params.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiTrainingPlan.php?method=getPlanElementsCatalogue", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    // Only a success flag of 1 fills the lists. Any other flag, or an exception,
                    // falls through to onFailure with a null throwable, which shows a toast.
                    if (json.getInt("successGetPlanElementsCatalogue") == 1) {
                        fillCatalogue(json);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onFailure(statusCode, headers, response, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                Toast.makeText(getApplicationContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void fillCatalogue(JSONObject json) throws JSONException {
        // Exercises of another main category, or the one being changed, are not offered.
        boolean byCategory = bundle.containsKey("idMainCategory");
        JSONArray rows = json.getJSONArray("exercises");
        for (int i = 0; i < rows.length(); i++) {
            Item exercise = exerciseOf(rows.getJSONObject(i));
            // When there is no fk_idExercicios extra, bundle.get returns null, which equals no id,
            // so nothing is left out on that count.
            if ((!byCategory || exercise.idMainCategory == bundle.getInt("idMainCategory"))
                    && !exercise.id.equals(bundle.get("fk_idExercicios"))) {
                exercises.add(exercise);
            }
        }
        rows = json.getJSONArray("groupClasses");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Group classes get main category 0 and the "groupclasses" tag, which show uses to add
            // the weekday and the time.
            Item gc = new Item(0, row.getInt("idAtividadesGrupo"), row.getString("descricao"), "groupclasses");
            gc.otherParams.put("dia_semana", row.getString("dia_semana"));
            gc.otherParams.put("hora", row.getString("hora"));
            groupClasses.add(gc);
        }
        rows = json.getJSONArray("sets");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // The set's subItems are its member exercises, each stamped with the set's id in
            // idConjunto.
            Item set = new Item(0, row.getInt("idConjuntosTreino"), row.getString("descricao"), "set");
            set.subItems = new ArrayList<>();
            JSONArray members = row.getJSONArray("exercises");
            for (int j = 0; j < members.length(); j++) {
                Item member = exerciseOf(members.getJSONObject(j));
                member.idConjunto = set.id;
                set.subItems.add(member);
            }
            sets.add(set);
        }
        // openGC takes precedence over openSet; with neither flag the exercises are shown.
        show(bundle.getBoolean("openGC") ? groupClasses : bundle.getBoolean("openSet") ? sets : exercises);
    }

    private Item exerciseOf(JSONObject row) throws JSONException {
        // The exercise's subItems are its prescription values, each carrying the catalogue's
        // valorPrescrito as its result.
        Item exercise = new Item(row.getInt("exerciseMainCategory"), row.getInt("idExercicios"), row.getString("descricao"), "exercise");
        exercise.otherParams.put("s3Filepath", row.getString("s3Filepath"));
        exercise.subItems = new ArrayList<>();
        JSONArray values = row.getJSONArray("prescriptionParameters");
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            Item parameter = new Item(0, value.getInt("fk_idParametrosPrescricaoTreino"), value.getString("parametro"));
            parameter.result = value.getString("valorPrescrito");
            exercise.subItems.add(parameter);
        }
        return exercise;
    }
}
