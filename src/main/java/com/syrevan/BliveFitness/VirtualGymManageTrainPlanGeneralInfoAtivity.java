/*
 * Edits a name form whose visible fields depend on type. onCreate chooses the title and the
 * visible sections from type, fills the fields from the extras and builds the objective ticks with
 * addBoxes. save checks the name against namestoValidate, then returns every field whatever the
 * type, with parameters and exercises handed back unchanged. addBoxes and checkedIds are static
 * helpers shared with the values screen, which uses them for materials. They pair boxes with items
 * by index, so checkedIds needs the same items list that addBoxes was given.
 */
package com.syrevan.BliveFitness;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton;
import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton.Item;

import java.util.ArrayList;

/**
 * The form behind the training-plan editor's request 10000. "type" says what it is editing: 1 the
 * plan's general info, 2 edit a plan type, 3 add a type, 4 edit a phase, 5 add a phase, 6 replicate
 * a type, 7 edit a set, 8 create a set. Returns resultCode 10001 with the extras the editor reads.
 */
public class VirtualGymManageTrainPlanGeneralInfoAtivity extends AppCompatActivity {

    EditText editTextName, editTextInicio, editTextFim, editTextNotasCliente, editTextNotasProf;
    EditText editTextNRondas, editTextDurRondas, editTextIntRondas;
    ArrayList<CheckBox> objectiveBoxes;
    ArrayList<Item> objectives = TrainingPlanConfigSingleton.getSingletonInstance().objectives;
    Bundle bundle;
    int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_train_plan_general_info);
        bundle = getIntent().getExtras();
        type = bundle.getInt("type");
        // The title array is indexed by type - 1, so type must be at least 1. A missing "type"
        // extra reads as 0, gives index -1 and throws.
        getSupportActionBar().setTitle(getResources().getStringArray(R.array.tpf_general_info_titles)[type - 1]);

        editTextName = findViewById(R.id.editTextGeneralInfoName);
        editTextInicio = findViewById(R.id.editTextGeneralInfoInicio);
        editTextFim = findViewById(R.id.editTextGeneralInfoFim);
        editTextNotasCliente = findViewById(R.id.editTextGeneralInfoNotasCliente);
        editTextNotasProf = findViewById(R.id.editTextGeneralInfoNotasProf);
        editTextNRondas = findViewById(R.id.editTextGeneralInfoNRondas);
        editTextDurRondas = findViewById(R.id.editTextGeneralInfoDurRondas);
        editTextIntRondas = findViewById(R.id.editTextGeneralInfoIntRondas);

        editTextName.setText(bundle.getString("name", ""));
        // Dates and both notes belong to the plan (type 1); rounds and the client notes to a set (7, 8).
        findViewById(R.id.layoutGeneralInfoDates).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        editTextNotasProf.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        editTextNotasCliente.setVisibility(type == 1 || type >= 7 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutGeneralInfoRounds).setVisibility(type >= 7 ? View.VISIBLE : View.GONE);
        editTextInicio.setText(bundle.getString("inicio", ""));
        editTextFim.setText(bundle.getString("fim", ""));
        // The text "null" that the server sends for an empty note is shown as an empty field.
        editTextNotasCliente.setText(textOf(bundle.getString("notasCliente")));
        editTextNotasProf.setText(textOf(bundle.getString("notasProf")));
        // Only sets fill the round fields; for other types they stay empty, and numberOf returns 0
        // for them.
        if (type >= 7) {
            editTextNRondas.setText(String.valueOf(bundle.getInt("nRondas")));
            editTextDurRondas.setText(String.valueOf(bundle.getInt("durRondas")));
            editTextIntRondas.setText(String.valueOf(bundle.getInt("intRondas")));
        }

        // Every objective from the configuration singleton gets a tick, and the box is ticked
        // where its id is in the "objectives" extra.
        objectiveBoxes = addBoxes((LinearLayout) findViewById(R.id.layoutGeneralInfoObjectives), objectives, bundle.getIntegerArrayList("objectives"));

        Button buttonSave = findViewById(R.id.buttonGeneralInfoSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    private String textOf(String text) {
        return text == null || text.equals("null") ? "" : text;
    }

    private int numberOf(EditText editText) {
        String text = editText.getText().toString().trim();
        // Empty text gives 0; any other text that is not an integer makes parseInt throw.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private void save() {
        String name = editTextName.getText().toString().trim();
        if (name.isEmpty()) {
            editTextName.setError(getString(R.string.tpf_name_empty));
            return;
        }
        // The editor lists the names already in use, its own included when editing (types 2, 4, 7):
        // an edit may keep the name it had.
        boolean keepsOwnName = (type == 2 || type == 4 || type == 7) && name.equalsIgnoreCase(bundle.getString("name", ""));
        ArrayList<String> namestoValidate = bundle.getStringArrayList("namestoValidate");
        if (namestoValidate != null && !keepsOwnName) {
            for (String taken : namestoValidate) {
                // The comparison ignores case, so "Legs" already in use blocks "legs".
                if (taken.equalsIgnoreCase(name)) {
                    editTextName.setError(getString(R.string.tpf_name_taken));
                    return;
                }
            }
        }

        ArrayList<Integer> chosen = checkedIds(objectiveBoxes, objectives);
        // Parameters and exercises are not edited here; they go back as received, or as empty
        // lists, so the result always carries them.
        ArrayList<Integer> parameters = bundle.getIntegerArrayList("parameters");

        Intent result = new Intent();
        // All fields are returned whatever the type; hidden fields carry their prefilled or empty
        // values, or 0 for the rounds.
        result.putExtra("type", type);
        result.putExtra("name", name);
        result.putExtra("inicio", editTextInicio.getText().toString().trim());
        result.putExtra("fim", editTextFim.getText().toString().trim());
        result.putExtra("notasCliente", editTextNotasCliente.getText().toString());
        result.putExtra("notasProf", editTextNotasProf.getText().toString());
        result.putExtra("nRondas", numberOf(editTextNRondas));
        result.putExtra("durRondas", numberOf(editTextDurRondas));
        result.putExtra("intRondas", numberOf(editTextIntRondas));
        result.putIntegerArrayListExtra("objectives", chosen);
        result.putIntegerArrayListExtra("parameters", parameters != null ? parameters : new ArrayList<Integer>());
        ArrayList<Item> exercises = (ArrayList<Item>) bundle.getSerializable("exercises");
        result.putExtra("exercises", exercises != null ? exercises : new ArrayList<Item>());
        setResult(10001, result);
        finish();
    }

    /** One tick per item (objectives, materials), ticked where its id is among the chosen. */
    static ArrayList<CheckBox> addBoxes(LinearLayout layout, ArrayList<Item> items, ArrayList<Integer> chosen) {
        ArrayList<CheckBox> boxes = new ArrayList<>();
        for (Item item : items) {
            CheckBox box = new CheckBox(layout.getContext());
            box.setText(item.desc);
            // A null chosen list leaves every box unticked.
            box.setChecked(chosen != null && chosen.contains(item.id));
            layout.addView(box);
            boxes.add(box);
        }
        return boxes;
    }

    /**
     * boxes and items must have the same size and order, as addBoxes builds them, because index i
     * pairs a box with its item.
     */
    static ArrayList<Integer> checkedIds(ArrayList<CheckBox> boxes, ArrayList<Item> items) {
        ArrayList<Integer> chosen = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (boxes.get(i).isChecked()) {
                chosen.add(items.get(i).id);
            }
        }
        return chosen;
    }
}
