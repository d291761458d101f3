package com.syrevan.BliveFitness;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton;
import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton.Item;

import java.util.ArrayList;

/**
 * The values screen behind the training-plan editor's request 40000: one field per prescription
 * value with a tick (addParameter), the notes and the materials. With "numberPerId" the editor is
 * editing several exercises at once and reads only the values, so notes and materials are not
 * shown. Returns resultCode 10001 with "prescriptionParameters", "observacoes" and "materials".
 */
public class VirtualGymManageExercisesValuesActivity extends AppCompatActivity {

    ArrayList<Item> prescriptionParameters;
    ArrayList<Item> values = new ArrayList<>();
    ArrayList<CheckBox> valueBoxes = new ArrayList<>();
    ArrayList<EditText> valueFields = new ArrayList<>();
    ArrayList<Item> materials = TrainingPlanConfigSingleton.getSingletonInstance().trainingMaterials;
    ArrayList<CheckBox> materialBoxes;
    EditText editTextObs;
    boolean multipleEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_exercises_values);
        getSupportActionBar().setTitle(R.string.tpf_values_title);
        Bundle bundle = getIntent().getExtras();
        // Only the key's presence matters, not its value.
        multipleEdit = bundle.containsKey("numberPerId");
        // Copies: the items sent may be the editor's own (no parcelling within one process), and
        // the editor decides what to take from the answer.
        prescriptionParameters = new ArrayList<>();
        // With no list sent, the screen shows no value rows and returns an empty list.
        ArrayList<Item> sent = (ArrayList<Item>) bundle.getSerializable("prescriptionParameters");
        if (sent != null) {
            for (Item value : sent) {
                prescriptionParameters.add(value.clone());
            }
        }

        // Alternatives ("exerciseEq") travel in the same list and go back untouched.
        LinearLayout layoutValues = findViewById(R.id.layoutExerciseValues);
        for (Item value : prescriptionParameters) {
            if (!value.tag.equals("")) {
                continue;
            }
            boolean different = multipleEdit && value.hasDifferentValues;
            LinearLayout row = new LinearLayout(this);
            CheckBox box = new CheckBox(this);
            box.setText(value.desc);
            // A value that differs among the chosen exercises is only copied when ticked again.
            box.setChecked(value.addParameter && !different);
            EditText field = new EditText(this);
            field.setInputType(InputType.TYPE_CLASS_TEXT);
            // A value that differs starts empty with a hint, so the user can see which ones were
            // not shared.
            field.setText(different ? "" : value.result);
            field.setHint(different ? getString(R.string.tpf_different_values) : "");
            row.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            layoutValues.addView(row);
            // values, valueBoxes and valueFields are filled together, so index i refers to the
            // same value in all three, as save() relies on.
            values.add(value);
            valueBoxes.add(box);
            valueFields.add(field);
        }

        findViewById(R.id.layoutExerciseValuesExtras).setVisibility(multipleEdit ? View.GONE : View.VISIBLE);
        editTextObs = findViewById(R.id.editTextExerciseValuesObs);
        String observacoes = bundle.getString("observacoes");
        // A JSON null can arrive as the text "null", which is shown as empty.
        editTextObs.setText(observacoes == null || observacoes.equals("null") ? "" : observacoes);
        // The boxes follow the order of materials, which checkedIds pairs by index.
        materialBoxes = VirtualGymManageTrainPlanGeneralInfoAtivity.addBoxes((LinearLayout) findViewById(R.id.layoutExerciseValuesMaterials),
                materials, bundle.getIntegerArrayList("materials"));

        Button buttonSave = findViewById(R.id.buttonExerciseValuesSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    private void save() {
        for (int i = 0; i < values.size(); i++) {
            Item value = values.get(i);
            String text = valueFields.get(i).getText().toString().trim();
            value.addParameter = valueBoxes.get(i).isChecked();
            // In a multiple edit, a differing value left empty keeps each exercise's own result.
            // Anything typed overwrites it, e.g. "12" sets every chosen exercise to 12. Otherwise
            // the text always replaces the result, even when empty.
            if (!text.isEmpty() || !(multipleEdit && value.hasDifferentValues)) {
                value.result = text;
            }
        }
        ArrayList<Integer> chosen = VirtualGymManageTrainPlanGeneralInfoAtivity.checkedIds(materialBoxes, materials);
        Intent result = new Intent();
        // Sends the whole copied list back, alternatives included, untouched.
        result.putExtra("prescriptionParameters", prescriptionParameters);
        result.putExtra("observacoes", editTextObs.getText().toString());
        result.putIntegerArrayListExtra("materials", chosen);
        setResult(10001, result);
        finish();
    }
}
