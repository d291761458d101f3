/*
 * Builds or edits one training plan, made of alternatives that each hold an ordered tree of
 * exercises, group classes, sets and phases. tiposPlanos holds the alternatives and exercises
 * holds their trees, keyed by position, while indexTiposPlanos selects the one that setAdapter
 * flattens into list rows, with "ghost" rows where elements can be added. Edits go through child
 * screens started for a result, and pending target fields such as itemToEdit, set before each
 * launch, tell onActivityResult where the returned data belongs. getTrainingPlan rebuilds the tree
 * from server JSON, save writes it back, and exitDialogFlag records whether leaving needs a save
 * prompt.
 */
package com.syrevan.BliveFitness;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.BliveFitness.library.Constants;
import com.syrevan.BliveFitness.library.LayoutUtilities;
import com.syrevan.BliveFitness.library.ListaPlanoTreino;
import com.syrevan.BliveFitness.library.RestClient;
import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton;
import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton.Item;
import com.syrevan.BliveFitness.library.TrainingPlanInfo;
import com.syrevan.BliveFitness.library.tokenObserver.Subject;
import com.syrevan.BliveFitness.library.tokenObserver.TokenObserver;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the editing state for one plan; as a TokenObserver it receives onTokenChange
 * calls, and any result other than 1 there sends the user back to the login screen.
 */
@SuppressWarnings({"unchecked", "ToArrayCallWithZeroLengthArrayArgument"})
public class VirtualGymManageTrainPlanAtivity extends AppCompatActivity implements TokenObserver {

    // Header, list and toolbar views bound by importarAssets; they stay null until onCreate has
    // set the content view and called it, so nothing may touch them earlier.
    Button buttonChoosePlanType;
    ImageView imageViewEditType;
    ImageView imageViewAddType;
    TextView textViewNumber;
    TextView textViewName;
    TextView inicioPlanoTextView;
    TextView fimPlanoTextView;
    ImageButton imageButtonEditGeneralInfo;
    ListView listExercisesListView;
    Button buttonGuardar;
    // Passed in by the caller when a plan already exists; it seeds the header fields in onCreate
    // and, in edit mode, gives the plan id that getTrainingPlan loads and save sends back as
    // idPlanoTreino.
    TrainingPlanInfo trainingPlanInfo;
    Bundle bundle;
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;
    // Read from the "edit" extra; true loads an existing plan and saves through the update
    // endpoint, false starts a blank plan and saves through the create endpoint.
    Boolean edit;
    // Plan number shown in the header through a format string; it is only displayed and is not
    // sent by save.
    int numEsquema = 0;
    // Header values edited through the general info screen as type 1; inicio and fim hold
    // yyyy-MM-dd strings, the form setGlobalParameters parses for display and save sends
    // unchanged.
    String name = "";
    String inicio = "";
    String fim      = "";
    String notasCliente = "";
    String notasProf ="";
    // Member the plan is for; sent as fk_numSocio on a regular save and left out when saving a
    // predefined plan.
    Integer numSocio;
    // Plan-wide parameter and objective ids; each save writes them as strings inside
    // planGlobalParameters.
    ArrayList<Integer> globalParameters = new ArrayList<>();
    ArrayList<Integer> globalObjetives = new ArrayList<>();

    // Position of the shown alternative, used both as an index into tiposPlanos and as the key
    // into exercises. addType, the type chooser and the delete option change it, and
    // getTrainingPlan moves it while adding phases, so every edit path acts on whichever
    // alternative it points at.
    int indexTiposPlanos = 0;
    // Alternatives in the order they are listed and saved; their position, not their id, links
    // each one to its element list in exercises and is what save writes as ordem.
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<>();
    // Element tree of each alternative, keyed by that alternative's position in tiposPlanos;
    // removing an alternative therefore has to move the following lists down one key, as the
    // delete option of the type menu does.
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new  HashMap<>();
    // Created by the first setAdapter call and reused afterwards; later calls only replace its
    // rows and notify it.
    CustomAdapter adapter;
    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
    // Predefined plans returned for the options menu; each plan entry in the menu has its index
    // here as item id, which onOptionsItemSelected uses to find the plan again.
    ArrayList<TrainingPlanConfigSingleton.Item> standardTraininingPlan = new ArrayList<>();
    // Shared by the load and save requests; each of their callbacks dismisses whichever dialog is
    // stored here when it returns.
    ProgressDialog progressDialog;
    // Rows of the last setAdapter build, in display order; the bulk parameter editor walks it to
    // find the checked exercises, so only rows visible in the list take part.
    ArrayList<TrainingPlanConfigSingleton.Item> aux;
    // True once something has changed since the screen opened or a plan was loaded; exitDialog
    // uses it to choose between finishing and asking to save, and onOptionsItemSelected uses it to
    // decide whether loading a predefined plan needs confirmation.
    public Boolean exitDialogFlag = false;
    // True while the list is in checkbox mode, where exercise rows show a checkbox instead of the
    // collapse arrow and hide their details.
    boolean multipleSelection = false;
    // Exercises picked for a bulk change of prescription values; filled just before the values
    // screen opens with request 40000 and cleared when its result arrives.
    ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange = null;
    // Pending targets for a child screen's result: itemToEdit is the row or synthetic ghost whose
    // position or content the result applies to, itemToChange the exercise whose id and name get
    // replaced, and itemToAddAlternatives the exercise that receives alternative exercises.
    // onActivityResult tests them in that order and clears the one it used.
    Item itemToEdit;
    Item itemToChange;
    Item itemToAddAlternatives;
    ImageButton imageButtonSingleSelection;
    ImageButton imageButtonMultipleSelection;
    TextView textViewEditParameters;
    View viewAux;
    // Keeps the save button from posting twice while a request is running; both the success and
    // the failure callback reset it.
    private boolean isBeingSaved = false;

    // Source of temporary ids for new alternatives, phases, sets and element ids; each use takes
    // the current value and decrements it, so the first new item gets -1 and the next -2. Being
    // static, the count carries on across instances in the same process. save only sends an
    // alternative's id when it is above zero, so these negative values mark items the server has
    // not stored yet.
    public static int lastAddedId = -1;
    // List position where the current drag started, set on long press; the list's drag listener
    // also fills it from pos while it is still -1.
    public static int PositionOfDraggedItem = -1;
    // Consumed by the first setAdapter call so that build does not mark the plan as changed.
    boolean firstTime= true;
    // Adapter position of the row whose long press started the drag; the drop handler reads the
    // item at this position as the one to move.
    public int initialPositon;
    // Drag tracking for auto-scroll: PositionOfItemDraggedOver copies pos, which each row's enter
    // event sets to that row's list position.
    public int PositionOfItemDraggedOver = -1;
    public int pos = 0;
    // Binds the header, list and toolbar views from the content layout and puts the replace icon,
    // 15dp wide, on the right of the alternative button.
    private void importarAssets() {
        buttonChoosePlanType = findViewById(R.id.buttonChoosePlanType);
        LayoutUtilities.setRightDrawable(getApplicationContext(), buttonChoosePlanType, R.drawable.substituir_menu, LayoutUtilities.dp2px(getApplicationContext(), 15));
        imageViewEditType = findViewById(R.id.imageViewEditType);
        imageViewAddType = findViewById(R.id.imageViewAddType);
        textViewNumber = findViewById(R.id.textViewNumber);
        textViewName = findViewById(R.id.textViewName);
        inicioPlanoTextView = findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = findViewById(R.id.fimPlanoTextView);
        imageButtonEditGeneralInfo = findViewById(R.id.imageButtonEditGeneralInfo);
        listExercisesListView = findViewById(R.id.listExercisesListView);
        buttonGuardar = findViewById(R.id.buttonGuardar);
        imageButtonSingleSelection = findViewById(R.id.imageButtonSingleSelection);
        imageButtonMultipleSelection = findViewById(R.id.imageButtonMultipleSelection);
        textViewEditParameters = findViewById(R.id.textViewEditParameters);
        viewAux =  findViewById(R.id.viewAux);
    }
    // Reads the launch extras, fills the header fields from the passed plan or from defaults, then
    // either builds a blank plan with one alternative or starts loading the existing one.
    // Listeners are wired by setInitalLayout, which the blank path calls here and the loading path
    // calls once the server response has been turned into the tree.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_train_plan);
        importarAssets();
        bundle = getIntent().getExtras();
        // The extras carry the displayed plan number, the member, the edit flag and, optionally,
        // the plan's stored info.
        if(bundle!=null) {
            numEsquema = bundle.getInt("numEsquema");
            numSocio = bundle.getInt("numSocio");
            edit = bundle.getBoolean("edit");
            if(bundle.containsKey("trainingPlanInfo")){
                trainingPlanInfo = (TrainingPlanInfo) bundle.getSerializable("trainingPlanInfo");
            }

        }



        if(trainingPlanInfo!=null){
            name = trainingPlanInfo.nomePlano;
            inicio = trainingPlanInfo.inicio;
            fim      = trainingPlanInfo.fim;
            notasCliente = trainingPlanInfo.observacoes;
            notasProf =trainingPlanInfo.observacoesProfessor;
            globalParameters = trainingPlanInfo.parametros;
            globalObjetives = trainingPlanInfo.objectivos;
        } else {
            // A new plan runs from today to prolongamentoPlanoTreino days later; with a value of
            // 30, fim is 30 calendar days after inicio. Both use yyyy-MM-dd, the form save sends.
            SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            inicio = DATE_FORMAT_AUX.format(cal.getTime());
            cal.add(Calendar.DATE, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
            fim = DATE_FORMAT_AUX.format(cal.getTime());
        }

        if (!edit) {
            // The break stops after the first entry, so a blank plan starts with at most one
            // alternative taken from the configured defaults.
            for (TrainingPlanConfigSingleton.Item alt : trainingPlanConfigSingleton.defaultPlanAlternatives) {
                addType(alt.desc, new ArrayList<Integer>(), new ArrayList<Integer>());
                break;
            }
            // Falls back to an alternative named "A" when the configuration has no default
            // alternatives, so there is an entry at indexTiposPlanos before the layout is wired.
            if (tiposPlanos.size() == 0) {
                addType("A", new ArrayList<Integer>(), new ArrayList<Integer>());
            }
            setInitalLayout();
        } else {
            // Loading is asynchronous; the list stays empty and the listeners unwired until the
            // response arrives.
            getTrainingPlan();
        }

        getSupportActionBar().setTitle(edit ? getString(R.string.edit_plan_label) : getString(R.string.create_plan_label));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Back goes through the same check as the home button, so unsaved changes get the same save
    // prompt.
    @Override
    public void onBackPressed() {
        exitDialog();
    }
    // Inflates the edit menu, hides the add-exercise entry and adds two empty submenus for
    // personal and club plans, then asks the server for the predefined plans. The menu is returned
    // before the response, so the submenus are filled in the callback and stay empty if the
    // request fails. Submenu headers get the id 999999, while each plan entry gets its index in
    // standardTraininingPlan.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);
        menu.findItem(R.id.itemAddExercise).setVisible(false);
        SubMenu subMenuPreDef = menu.addSubMenu(Menu.NONE, 999999, 0, R.string.predef_plans);
        SubMenu subMenuPreDefClub = menu.addSubMenu(Menu.NONE, 999999, 0, R.string.predef_planclub);
        HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> subMenuPreDefHierchy = new HashMap<>();
        HashMap<Integer, HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>>> subMenuPreDefGymHierchy = new HashMap<>();

        // The employee number filters personal plans and is sent as fk_numFuncionario; the stored
        // access token is copied into RestClient before the request.
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager",MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("fk_numFuncionario", prefs.getString("numFuncionario",""));
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("apiTrainingPlan.php?method=getStandardTrainingPlans", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // Only a success flag of 1 fills the submenus; any other value leaves them
                    // empty.
                    if (jsonResponse.getInt("successGetStandardTrainingPlans") == 1) {

                        JSONArray getStandardTrainingPlans = jsonResponse.getJSONArray("getStandardTrainingPlans");


                        for (int i = 0; i < getStandardTrainingPlans.length(); i++) {
                            JSONObject row = getStandardTrainingPlans.getJSONObject(i);
                            // Each plan becomes an Item with category 0, the plan id and its name;
                            // the same Item object is added under every objective or gym it
                            // belongs to, so indexOf later finds one index for it.
                            Item standardPlan = new Item(0,row.getInt("idPlanoTreino"),row.getString("nomePlano"));

                            // Personal plans have no gym list, the field reading as the text
                            // "null", and belong to the current employee. They are grouped by
                            // objective id, so a plan with three objectives is listed under three
                            // objective submenus.
                            if(row.getString("ginasios").equals("null") && row.getString("fk_numFuncionario").equals(prefs.getString("numFuncionario",""))){
                                standardTraininingPlan.add(standardPlan);
                                JSONArray objetives = row.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                for(int j=0;j<objetives.length();j++){
                                    Integer objective = objetives.getInt(j);
                                    if(!subMenuPreDefHierchy.containsKey(objective)){
                                        subMenuPreDefHierchy.put(objective,new ArrayList<Item>());
                                    }
                                    subMenuPreDefHierchy.get(objective).add(standardPlan);
                                }
                            } else   if(!row.getString("ginasios").equals("null") && row.getString("fk_numFuncionario").equals("null")){
                                standardTraininingPlan.add(standardPlan);
                                JSONArray ginasios = row.getJSONArray("ginasios");

                                for(int j=0;j<ginasios.length();j++){
                                    Integer gym = ginasios.getInt(j);
                                    if(!subMenuPreDefGymHierchy.containsKey(gym)){
                                        subMenuPreDefGymHierchy.put(gym,new HashMap<Integer, ArrayList<Item>>());
                                    }
                                    JSONArray objetives = row.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                    for(int k=0;k<objetives.length();k++){
                                        Integer objective = objetives.getInt(k);
                                        if(!subMenuPreDefGymHierchy.get(gym).containsKey(objective)){
                                            subMenuPreDefGymHierchy.get(gym).put(objective,new ArrayList<Item>());
                                        }
                                        subMenuPreDefGymHierchy.get(gym).get(objective).add(standardPlan);
                                    }
                                }

                            }
                        }
                        TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

                        // Objective submenus follow the order of the configured objectives and are
                        // only made for objectives that have plans.
                        for(Item obj : trainingPlanConfigSingleton.objectives){
                            if(subMenuPreDefHierchy.containsKey(obj.id)){
                                SubMenu subMenu = subMenuPreDef.addSubMenu(Menu.NONE, 999999, 0, obj.desc);
                                for (Item standPlan : subMenuPreDefHierchy.get(obj.id)) {
                                    subMenu.add(Menu.NONE, standardTraininingPlan.indexOf(standPlan),Menu.NONE, standPlan.desc);
                                }
                            }
                        }

                        // listOfGyms is a list of gym names separated by semicolons, and each name
                        // is itself a preference key holding that gym's id, read with "0" as
                        // default. Club submenus are titled with the name and follow this stored
                        // order.
                        String [] gyms =prefs.getString("listOfGyms","").split(";");

                        for(String gym : gyms){
                            Integer gymId = Integer.valueOf(prefs.getString(gym,"0"));

                            if(subMenuPreDefGymHierchy.containsKey(gymId)){


                                SubMenu subMenu = subMenuPreDefClub.addSubMenu(Menu.NONE, 999999, 0, gym);

                                for(Item obj : trainingPlanConfigSingleton.objectives){

                                    if(subMenuPreDefGymHierchy.get(gymId).containsKey(obj.id)){
                                        SubMenu objectiveSubMenu = subMenu.addSubMenu(Menu.NONE, 999999, 0, obj.desc);
                                        for (Item standPlan : subMenuPreDefGymHierchy.get(gymId).get(obj.id)) {
                                            objectiveSubMenu.add(Menu.NONE, standardTraininingPlan.indexOf(standPlan), Menu.NONE, standPlan.desc);
                                        }
                                    }
                                }

                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failure leaves both submenus empty and shows nothing to the user.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {

            }
        });


        // Returning true shows the menu now, with its submenus filled later by the callback.
        return true;
    }
    // Routes menu choices: home asks before leaving, the save-as-predefined entry saves without
    // dates or member, and an id below the size of standardTraininingPlan is taken as the index of
    // a predefined plan to load. Loading replaces every alternative, so it goes ahead at once only
    // when creating a plan with nothing changed and asks first otherwise; either way
    // exitDialogFlag is set beforehand, so leaving after the load prompts to save.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            exitDialog();
        }else {
            // Saving as predefined keeps the screen open afterwards, because the success callback
            // only finishes on a regular save.
            if (id == R.id.itemSaveAsPreDefined) {
                save(true);
            }else if (standardTraininingPlan.size()>item.getItemId()) {
                if(!exitDialogFlag && !edit) {
                    exitDialogFlag= true;
                    getPreDefTrainingPlan(standardTraininingPlan.get(item.getItemId()));
                } else {
                    showAlertDialogPreDefAlert(item.getTitle().toString(), standardTraininingPlan.get(item.getItemId()));
                }
            }
            // Handled choices also pass through the superclass, and its answer is what gets
            // returned.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    // Confirms replacing the current plan with a predefined one. The dialog cannot be cancelled by
    // tapping outside; yes marks the plan as changed and loads it, no leaves everything as it is.
    private void showAlertDialogPreDefAlert(String nomePlano, final Item item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.load_predef_label);
        builder.setMessage(String.format(getString(R.string.load_predef_message),nomePlano));
        builder.setCancelable(false);
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id){
                exitDialogFlag= true;
                getPreDefTrainingPlan(item);
            }
        });
        builder.setNeutralButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id){

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    // Clears every alternative and its elements and fetches the chosen plan, whose response
    // rebuilds both through addType and addFase. Because edit and trainingPlanInfo are untouched,
    // a later save still creates or updates the plan this screen was opened for, carrying the
    // loaded content and the loaded alternatives' positive ids.
    private void getPreDefTrainingPlan(Item item){
        tiposPlanos.clear();
        exercises.clear();
        getTrainingPlan(item.id);

    }
    // Finishes at once when nothing changed. Otherwise offers three choices: save, where the
    // screen closes only after the server confirms; leave without saving; or cancel to stay.
    public void exitDialog() {
        if(!exitDialogFlag){
            finish();
        }else {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            builder.setTitle(R.string.leave_label);
            builder.setMessage(R.string.leave_message_label);

            builder.setPositiveButton(R.string.leave_label, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Saves without the progress dialog or the isBeingSaved guard used by the save
                    // button.
                    save();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            android.support.v7.app.AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    // Adds an alternative that has no server id yet, giving it the next negative id.
    private void addType(String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addType(null,name, objetives, parameters);
    }
    // Appends an alternative, selects it, gives it an empty element list under its new position
    // and refreshes the label and list through changePlanType. With alternatives at 0 and 1, a new
    // one lands at index 2 and key 2 gets an empty list. That put replaces whatever list was under
    // the key, so callers that copy elements, as replication does, must put the copy after this
    // call.
    private void addType(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        Integer itemId = id == null ? lastAddedId--: id;
        Item defaultPlan = new TrainingPlanConfigSingleton.Item(0,itemId,name);
        defaultPlan.objetives = objetives;
        defaultPlan.parameters = parameters;
        tiposPlanos.add(defaultPlan);
        indexTiposPlanos = tiposPlanos.size()-1;
        exercises.put(indexTiposPlanos,new ArrayList<Item>());
        changePlanType();
    }
    // Applies results from three kinds of child screens: request 10000 for general info of the
    // plan, an alternative, a phase or a set; request 30000 for picked exercises, group classes or
    // sets; request 40000 for prescription values. Only result code 10001 is applied, and any
    // other result leaves the pending target fields as they were.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 10000) {
            if (resultCode == 10001) {

                // The extras depend on the type; fields a given type does not return come back as
                // null or 0 and that branch does not use them.
                Bundle bundle = data.getExtras();
                int type = bundle.getInt("type");

                String name = bundle.getString("name");
                int nRondas = bundle.getInt("nRondas");
                int durRondas = bundle.getInt("durRondas");
                int intRondas = bundle.getInt("intRondas");

                String inicio = bundle.getString("inicio");
                String fim = bundle.getString("fim");
                String notasCliente = bundle.getString("notasCliente");
                String notasProf = bundle.getString("notasProf");
                ArrayList<Integer> objectives = bundle.getIntegerArrayList("objectives");
                ArrayList<Integer> parameters = bundle.getIntegerArrayList("parameters");
                ArrayList<Item> addedExercises = (ArrayList<Item>) bundle.getSerializable("exercises");
                // Adding a set: itemToEdit is the ghost or row where the add was chosen, and its
                // phase and set ids pick the container. No ids means the top-level list, a phase
                // id alone that phase's children, a set id alone a top-level set's members, and
                // both a set inside that phase.
                if (type == 8) { //add set
                    if(itemToEdit!=null) {
                        ArrayList<Item> aux = null;
                        if (itemToEdit.idFase == null && itemToEdit.idConjunto == null) {
                            aux = exercises.get(indexTiposPlanos);
                        } else if (itemToEdit.idFase != null && itemToEdit.idConjunto == null) {
                            for (Item item : exercises.get(indexTiposPlanos)) {
                                if (item.tag.equals("fase") && item.subItems != null && item.id.equals(itemToEdit.idFase)) {
                                    aux = item.subItems;
                                    break;
                                }
                            }
                        } else if (itemToEdit.idFase == null && itemToEdit.idConjunto != null) {
                            for (Item item : exercises.get(indexTiposPlanos)) {
                                if (item.tag.equals("set") && item.subItems != null && item.id.equals(itemToEdit.idConjunto)) {
                                    aux = item.subItems;
                                    break;
                                }
                            }
                        } else if (itemToEdit.idFase != null && itemToEdit.idConjunto != null) {
                            for (Item item : exercises.get(indexTiposPlanos)) {
                                if (item.tag.equals("fase") && item.subItems != null && item.id.equals(itemToEdit.idFase)) {
                                    for (Item faseItem : item.subItems) {
                                        if (faseItem.tag.equals("set") && faseItem.subItems != null && faseItem.id.equals(itemToEdit.idConjunto)) {
                                            aux = faseItem.subItems;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            aux = exercises.get(indexTiposPlanos);
                        }
                        // The new set gets the next negative id and the target's phase; each
                        // returned exercise gets the set's id in idConjunto, which getView uses
                        // for indenting and exercisePopup for the reduced option list.
                        Item set = new Item(0, lastAddedId--, name, "set");
                        set.idFase = itemToEdit.idFase;

                        set.objetives = objectives;
                        set.parameters = parameters;

                        set.observacoes = notasCliente;
                        set.nRondas = nRondas;
                        set.durRondas = durRondas;
                        set.intRondas = intRondas;

                        set.subItems = new ArrayList<>();

                        for (Item setItem : addedExercises) {
                            setItem.idConjunto = set.id;
                            set.subItems.add(setItem);
                        }
                        aux.add(set);
                        setAdapter();
                        itemToEdit = null;
                    }

                }else  if (type == 7) { //edit set
                    itemToEdit.desc = name;
                    itemToEdit.objetives = objectives;
                    itemToEdit.parameters = parameters;

                    itemToEdit.observacoes = notasCliente;
                    itemToEdit.nRondas = nRondas;
                    itemToEdit.durRondas = durRondas;
                    itemToEdit.intRondas = intRondas;

                    itemToEdit.subItems = new ArrayList<>();

                    for (Item setItem : addedExercises) {
                        setItem.idConjunto = itemToEdit.id;
                        itemToEdit.subItems.add(setItem);
                    }
                    setAdapter();
                    itemToEdit = null;

                }else  if (type == 5) {
                    // Adds a new phase at the end of the shown alternative.
                    addFase(name,objectives, parameters);
                }else if (type == 4) { // edit phase
                    if(itemToEdit!=null) {
                        itemToEdit.desc = name;
                        itemToEdit.objetives = objectives;
                        itemToEdit.parameters = parameters;
                        setAdapter();
                        itemToEdit = null;
                    }
                } else if (type == 6) { // replicate type
                    ArrayList<Item> aux = new ArrayList<>();

                    for (Item item : exercises.get(indexTiposPlanos)) {
                        aux.add(item.clone());
                    }
                    addType(name, objectives, parameters);
                    exercises.put(indexTiposPlanos,aux);
                    setAdapter();
                } else if (type == 3) { // add type
                    addType(name, objectives, parameters);
                } else if (type == 2) { // edit type
                    // Renames the shown alternative and replaces its objectives and parameters;
                    // changePlanType refreshes its label and the list.
                    tiposPlanos.get(indexTiposPlanos).desc = name;
                    tiposPlanos.get(indexTiposPlanos).objetives = objectives;
                    tiposPlanos.get(indexTiposPlanos).parameters = parameters;
                    changePlanType();
                } else if (type == 1) {// change global params
                    // The general info screen returns every header field, so all of them are
                    // replaced together and the header redrawn.
                    this.name = name;
                    this.inicio = inicio;
                    this.fim = fim;
                    this.notasCliente = notasCliente;
                    this.notasProf = notasProf;
                    globalObjetives= objectives;
                    globalParameters = parameters;

                    setGlobalParameters();
                }
            }
        } else if (requestCode == 30000) {
            if (resultCode == 10001) {
                // The picker returns its choices under "addedExercises"; the branch taken depends
                // on which pending target is set.
                Bundle bundle = data.getExtras();
                ArrayList<Item> addedExercises = (ArrayList<Item>) bundle.getSerializable("addedExercises");
                ArrayList<Item> aux = null;
                // A pending add target has priority over an exchange or an alternative request;
                // those two clear any add target left by a screen that was cancelled.
                if(itemToEdit!=null) {

                    // Same container search as when adding a set: the target's phase and set ids
                    // lead to the top-level list, a phase's children, a top-level set's members or
                    // a set inside a phase.
                    if (itemToEdit.idFase == null && itemToEdit.idConjunto == null) {
                        aux = exercises.get(indexTiposPlanos);
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto == null) {
                        for (Item item : exercises.get(indexTiposPlanos)) {
                            if (item.tag.equals("fase") && item.subItems != null && item.id.equals(itemToEdit.idFase)) {
                                aux = item.subItems;
                                break;
                            }
                        }
                    } else if (itemToEdit.idFase == null && itemToEdit.idConjunto != null) {
                        for (Item item : exercises.get(indexTiposPlanos)) {
                            if (item.tag.equals("set") && item.subItems != null && item.id.equals(itemToEdit.idConjunto)) {
                                aux = item.subItems;
                                break;
                            }
                        }
                    } else if (itemToEdit.idFase != null && itemToEdit.idConjunto != null) {
                        for (Item item : exercises.get(indexTiposPlanos)) {
                            if (item.tag.equals("fase") && item.subItems != null && item.id.equals(itemToEdit.idFase)) {
                                for (Item faseItem : item.subItems) {
                                    if (faseItem.tag.equals("set") && faseItem.subItems != null && faseItem.id.equals(itemToEdit.idConjunto)) {
                                        aux = faseItem.subItems;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        aux = exercises.get(indexTiposPlanos);
                    }
                    // Picked items are appended at the end of the container and take the target's
                    // phase and set ids, and members of a picked set also take the phase id. If no
                    // container was found the picks are dropped; itemToEdit is cleared either way.
                    if (aux != null) {
                        for (Item addedExercise : addedExercises) {
                            addedExercise.idFase = itemToEdit.idFase;
                            addedExercise.idConjunto = itemToEdit.idConjunto;
                            if (addedExercise.tag.equals("set") && addedExercise.subItems != null) {
                                for (Item setItem : addedExercise.subItems) {
                                    setItem.idFase = itemToEdit.idFase;
                                }
                            }


                            aux.add(addedExercise);
                        }
                    }
                    itemToEdit = null;
                } else if(itemToChange!=null && addedExercises.size() ==1){
                    itemToChange.id = addedExercises.get(0).id;
                    itemToChange.desc = addedExercises.get(0).desc;

                    itemToChange = null;
                } else if(itemToAddAlternatives!=null) {

                    // Picked exercises become alternatives of the target: tagged exerciseEq and
                    // appended to its children next to its prescription values. setAdapter lists
                    // them under the exercise when it is expanded, and save writes them as
                    // separate elements pointing back to it.
                    for (Item addedExercise : addedExercises) {
                        addedExercise.tag = "exerciseEq";
                        itemToAddAlternatives.subItems.add(addedExercise);
                    }
                    itemToAddAlternatives = null;
                }
                // The rebuild also marks the plan as changed.
                setAdapter();
            }
        }

        else if (requestCode == 40000) {
            if (resultCode == 10001) {
                // A single-item edit replaces its notes, its whole list of prescription values and
                // its materials with what the screen returned.
                if(itemToEdit!=null) {
                    Bundle bundle = data.getExtras();
                    itemToEdit.observacoes = bundle.getString("observacoes");
                    itemToEdit.subItems = (ArrayList<Item>) bundle.getSerializable("prescriptionParameters");
                    itemToEdit.materials = bundle.getIntegerArrayList("materials");
                } else if (itemsToChange!=null) {
                    Bundle bundle = data.getExtras();
                    ArrayList<Item> prescriptionParameters = (ArrayList<Item>) bundle.getSerializable("prescriptionParameters");

                    for (Item exe: itemsToChange) {

                        if (exe.subItems != null)
                            for (Item exePresValue : exe.subItems) {
                                for (Item prescriptionParameter : prescriptionParameters) {
                                    if(prescriptionParameter.addParameter) {
                                        if (exePresValue.id.equals(prescriptionParameter.id)) {
                                            exePresValue.result = prescriptionParameter.result;
                                        }
                                    }
                                }
                            }
                    }
                }
                // Both targets are cleared so a later values screen does not apply to a stale
                // selection.
                itemsToChange = null;
                itemToEdit = null;
                setAdapter();
            }
        }
    }
    // Redraws the header: plan number, name with an objectives summary, and the two dates. No
    // objectives shows a fixed text, one shows its configured description in brackets, and more
    // show their count. An empty name is replaced by a label without the trailing newline, so the
    // summary follows on the same line.
    private void setGlobalParameters(){
        textViewNumber.setText(String.format(getString(R.string.edit_train_plan_4_2),numEsquema));

        String nameAux = name + "\n";

        if(name.equals("")){
            nameAux = getString(R.string.no_name_label);
        }
        if (globalObjetives.size() == 0) {
            nameAux += getString(R.string.no_objectives);
        } else if (globalObjetives.size() == 1) {
            for (Item obj : trainingPlanConfigSingleton.objectives) {
                if (globalObjetives.contains(obj.id)) {
                    nameAux += "(" + obj.desc + ")";
                    break;
                }
            }
        } else {
            nameAux += String.format(getString(R.string.obj_number_label), globalObjetives.size());
        }
        textViewName.setText(nameAux);

        // Dates are stored as yyyy-MM-dd and shown as dd-MM-yyyy; a value that does not parse is
        // shown as stored.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy");

        try{
            inicioPlanoTextView.setText(displayFormat.format(parseFormat.parse(inicio)));
        }catch (Exception e){
            inicioPlanoTextView.setText(inicio);
        }
        try{
            fimPlanoTextView.setText(displayFormat.format(parseFormat.parse(fim)));
        }catch (Exception e){
            fimPlanoTextView.setText(fim);
        }

    }
    // Sets the alternative button's label from the selected alternative and rebuilds the list. A
    // one-letter name from A to F, in either case, is wrapped in a format string, so "b" matches
    // through toUpperCase while "G" is shown as it is. The second line uses the same objectives
    // summary as the header.
    private void changePlanType() {
        imageViewEditType.setVisibility(View.VISIBLE);
        String desc = tiposPlanos.get(indexTiposPlanos).desc;
        ArrayList<String> names = new ArrayList<>();
        names.add("A");
        names.add("B");
        names.add("C");
        names.add("D");
        names.add("E");
        names.add("F");
        if (names.contains(desc.toUpperCase())) {
            desc = String.format(getString(R.string.VirtualGymMainActivity_1),desc);
        }
        desc += "\n";
        if (tiposPlanos.get(indexTiposPlanos).objetives.size() == 0) {
            desc += getString(R.string.no_objectives);
        } else if (tiposPlanos.get(indexTiposPlanos).objetives.size() == 1) {
            for (Item obj : trainingPlanConfigSingleton.objectives) {
                if (tiposPlanos.get(indexTiposPlanos).objetives.contains(obj.id)) {
                    desc += "(" + obj.desc + ")";
                    break;
                }
            }
        } else {

            desc += String.format(getString(R.string.obj_number_label), tiposPlanos.get(indexTiposPlanos).objetives.size());
        }

        buttonChoosePlanType.setText(desc);
        setAdapter();

    }
    // Wires the header, toolbar and selection-mode listeners and puts the screen into single
    // selection. It runs once per plan build; a later call, as after loading a predefined plan,
    // replaces the listeners rather than adding more.
    private void setInitalLayout() {

        // Collects the checked exercises among the visible rows and merges their ticked
        // prescription values by id. The first occurrence of each id is cloned as the value shown,
        // numberPerId counts how many checked exercises carry it, and hasDifferentValues is set
        // when a later result differs from the first. Three checked exercises holding parameter 4
        // as "10", "10" and "12" give a count of 3 and the flag. Exercises inside collapsed sets
        // or phases are not rows, so they are left out even if checked.
        textViewEditParameters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aux != null) {
                    itemsToChange=  new ArrayList<>();
                    HashMap<Integer,Integer> numberPerId = new HashMap<>();
                    ArrayList<Integer> addedpresValues = new ArrayList<>();
                    ArrayList<Item> presValues = new ArrayList<>();
                    for (Item item : aux) {
                        if (item.tag.equals("exercise") && item.addParametersToMultipleChange) {

                            if (!itemsToChange.contains(item)) {
                                itemsToChange.add(item);
                            }
                            if (item.subItems != null)
                                for (Item presValue : item.subItems) {
                                    // Only children with an empty tag are taken as prescription
                                    // values, so alternative exercises among the children are
                                    // skipped.
                                    if (presValue.tag.equals("")) {
                                        if (!addedpresValues.contains(presValue.id) ) {
                                            if (presValue.addParameter) {
                                                presValues.add(presValue.clone());
                                                addedpresValues.add(presValue.id);
                                                numberPerId.put(presValue.id,1);
                                            }
                                        } else if(presValue.addParameter) {

                                            int last = numberPerId.get(presValue.id);
                                            numberPerId.put(presValue.id,last+1);

                                            int pos = addedpresValues.indexOf(presValue.id);
                                            if(!presValues.get(pos).result.equals(presValue.result) ){
                                                presValues.get(pos).hasDifferentValues = true;
                                            }
                                        }
                                    }
                                }
                        }
                    }

                    // Phase selection is hidden; the result is applied through itemsToChange in
                    // onActivityResult, unless itemToEdit is still set, which that handler checks
                    // first.
                    Intent exercisesValuesIntent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
                    exercisesValuesIntent.putExtra("hideFase", true);
                    exercisesValuesIntent.putExtra("prescriptionParameters", presValues);
                    exercisesValuesIntent.putExtra("numberPerId", numberPerId);

                    startActivityForResult(exercisesValuesIntent, 40000);


                }

            }
        });
        // Starting state is single selection: bulk editing hidden, alternative controls shown, and
        // the button that enters checkbox mode visible.
        textViewEditParameters.setVisibility(View.GONE);
        textViewEditParameters.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        viewAux.setVisibility(View.VISIBLE);
        imageViewEditType.setVisibility(View.VISIBLE);
        imageViewAddType.setVisibility(View.VISIBLE);
        imageButtonSingleSelection.setVisibility(View.GONE);
        imageButtonMultipleSelection.setVisibility(View.VISIBLE);
        // Leaves checkbox mode and restores the alternative controls; the checkbox states stored
        // on exercises are kept.
        imageButtonSingleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewEditParameters.setVisibility(View.GONE);
                viewAux.setVisibility(View.VISIBLE);
                imageViewEditType.setVisibility(View.VISIBLE);
                imageViewAddType.setVisibility(View.VISIBLE);
                multipleSelection= false;
                setAdapter();
                imageButtonSingleSelection.setVisibility(View.GONE);
                imageButtonMultipleSelection.setVisibility(View.VISIBLE);
            }
        });
        // Enters checkbox mode: alternative controls hide, the bulk-edit link appears, and getView
        // swaps each exercise's collapse arrow for a checkbox.
        imageButtonMultipleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textViewEditParameters.setVisibility(View.VISIBLE);
                viewAux.setVisibility(View.GONE);
                imageViewEditType.setVisibility(View.GONE);
                imageViewAddType.setVisibility(View.GONE);
                multipleSelection= true;
                setAdapter();
                imageButtonSingleSelection.setVisibility(View.VISIBLE);
                imageButtonMultipleSelection.setVisibility(View.GONE);
            }
        });


        setGlobalParameters();


        // Opens the general info screen as type 1 with every header field; the result comes back
        // through request 10000.
        imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent generalInfoIntent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                generalInfoIntent.putExtra("type", 1);
                generalInfoIntent.putExtra("name", name);

                generalInfoIntent.putExtra("notasCliente", notasCliente);
                generalInfoIntent.putExtra("notasProf", notasProf);

                generalInfoIntent.putExtra("inicio", inicio);
                generalInfoIntent.putExtra("fim", fim);

                generalInfoIntent.putExtra("objectives", globalObjetives);
                generalInfoIntent.putExtra("parameters", globalParameters);
                startActivityForResult(generalInfoIntent, 10000);
            }
        });

        buttonChoosePlanType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog lists alternative names in tiposPlanos order, so the chosen index is
                // also the key into exercises.
                ArrayList<String> tiposPlanosAux = new ArrayList<>();
                for (Item item : tiposPlanos) {
                    tiposPlanosAux.add(item.desc);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                builder.setTitle(R.string.select_plan_type_label)
                        .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                                indexTiposPlanos = which;
                                changePlanType();
                            }
                        });
                builder.create().show();
            }

        });

        imageViewEditType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Upper-cased alternative names go to the general info screen so it can check a
                // new name against the existing ones.
                ArrayList<String> namestoValidate = new ArrayList<>();
                for (Item item : tiposPlanos) {
                    namestoValidate.add(item.desc.toUpperCase());
                }
                AlertDialog.Builder builder;
                String[] options= {
                        getString(R.string.option_type_plan_1),
                        getString(R.string.option_type_plan_2),
                        getString(R.string.option_type_plan_3),
                        getString(R.string.add_element_label),
                        getString(R.string.option_type_plan_4)
                };
                // With a single alternative the delete option is left out, so this menu cannot
                // remove the last alternative; the switch below works on indexes, which stay the
                // same for the four options kept.
                if( tiposPlanos.size() == 1){
                    options= new String[]{
                            getString(R.string.option_type_plan_1),
                            getString(R.string.option_type_plan_2),
                            getString(R.string.option_type_plan_3),
                            getString(R.string.add_element_label)
                    };
                }
                builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);

                builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 2:
                                        // Empties the shown alternative's elements but keeps the
                                        // alternative itself.
                                        exercises.get(indexTiposPlanos).clear();
                                        setAdapter();
                                        break;
                                    case 0: {
                                        // Adicionar cópia a outro tipo de plano
                                        replicateType();
                                    }
                                    break;
                                    case 1: {
                                        Intent generalInfoIntent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                        generalInfoIntent.putExtra("type", 2);
                                        generalInfoIntent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
                                        generalInfoIntent.putExtra("objectives", tiposPlanos.get(indexTiposPlanos).objetives);
                                        generalInfoIntent.putExtra("parameters", tiposPlanos.get(indexTiposPlanos).parameters);
                                        generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                                        startActivityForResult(generalInfoIntent, 10000);
                                    }
                                    break;
                                    // Deleting shifts the element lists of later alternatives down
                                    // one key, drops the last key and removes the alternative,
                                    // then selects the first one. With A, B and C and B selected,
                                    // key 1 takes C's list, key 2 is removed and tiposPlanos
                                    // becomes A and C.
                                    case 4:
                                        for (int k = indexTiposPlanos; k < tiposPlanos.size() - 1; k++) exercises.put(k, exercises.get(k + 1));
                                        exercises.remove(tiposPlanos.size() - 1);
                                        tiposPlanos.remove(indexTiposPlanos);
                                        indexTiposPlanos = 0;
                                        changePlanType();
                                        break;
                                    case 3:
                                        // A fresh top-level ghost gives the full add menu, so
                                        // elements are added at the top of the tree.
                                        exercisePopup(new Item(0,0,getString(R.string.add_element_label),"ghost"), 0);
                                        break;

                                }
                            }
                        });
                builder.create().show();

            }
        });
        // Offers the configured alternative names not already used, compared case-insensitively,
        // plus a last entry to create a named one. When every default is used only that entry
        // remains, and the general info screen opens at once as type 3.
        imageViewAddType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> namestoValidate = new ArrayList<>();
                for (Item item : tiposPlanos) {
                    namestoValidate.add(item.desc.toUpperCase());
                }

                ArrayList<String> tiposPlanosAux = new ArrayList<>();
                for (Item alt : trainingPlanConfigSingleton.defaultPlanAlternatives) {
                    if (!namestoValidate.contains(alt.desc.toUpperCase())) {
                        tiposPlanosAux.add(alt.desc);
                    }
                }
                tiposPlanosAux.add(getString(R.string.create_plan_type_label));
                if(tiposPlanosAux.size() == 1){

                    Intent generalInfoIntent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                    generalInfoIntent.putExtra("type", 3);
                    generalInfoIntent.putExtra("name", "");

                    generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                    generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                    generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                    startActivityForResult(generalInfoIntent, 10000);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);

                    builder.setTitle(R.string.choose_type_plan_to_add)
                            .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The create entry is always last, after the unused default
                                    // names.
                                    if (which == tiposPlanosAux.size()-1) {
                                        Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                        generalInfoIntent.putExtra("type", 3);
                                        generalInfoIntent.putExtra("name", "");

                                        generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                                        generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                                        generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                                        startActivityForResult(generalInfoIntent, 10000);

                                    } else {
                                        // A default name is added straight away with no objectives
                                        // or parameters.
                                        addType(tiposPlanosAux.get(which), new ArrayList<Integer>(), new ArrayList<Integer>());
                                    }
                                }
                            });
                    builder.create().show();
                }

            }
        });

        // The progress dialog is stored so the save callbacks can dismiss it.
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isBeingSaved){
                    isBeingSaved = true;
                    progressDialog = ProgressDialog.show(VirtualGymManageTrainPlanAtivity.this, getString(R.string.VirtualGymTrainingDataActivity_1), getString(R.string.VirtualGymTrainingDataActivity_2));
                    save();
                }

            }
        });
    }

    // Regular save, with dates, member and, in edit mode, the plan id.
    private void save() {
        save(false);
    }

    // Serializes the whole plan into one JSON object and posts it, picking the update or create
    // endpoint from edit alone. The object holds planAlternatives, planPhases, planInfo and
    // planElements, plus planType "standard" when preDef is true. Positions in tiposPlanos tie
    // each alternative to its list in exercises, while elements and phases name their alternative
    // and phase by description, which getTrainingPlan matches on when the plan is loaded again.
    private void save(final Boolean preDef) {

        JSONObject object = new JSONObject();
        try {
            JSONArray planAlternatives = new JSONArray();//alternative
            // ordem starts at 1 and ordem - 1 is sent, so alternatives are numbered from 0 in list
            // order; an id is only sent for alternatives with a positive id, those already stored
            // on the server.
            int ordem = 1;
            for (Item item : tiposPlanos) {
                JSONObject alternative = new JSONObject();

                JSONObject alternativeGlobalParameters = new JSONObject();
                JSONArray globalParameters = new JSONArray();
                for (Integer param : item.parameters) {
                    globalParameters.put(String.valueOf(param));
                }
                alternativeGlobalParameters.put("globalParameters", globalParameters);
                JSONArray objetives = new JSONArray();
                for (Integer objective : item.objetives) {
                    objetives.put(String.valueOf(objective));
                }
                alternativeGlobalParameters.put("objetives", objetives);

                alternative.put("alternativeGlobalParameters", alternativeGlobalParameters);

                alternative.put("descricaoAlternativa", item.desc);
                if(item.id>0) {
                    alternative.put("idAlternativasPlanoTreino", String.valueOf(item.id));
                }
                alternative.put("ordem", String.valueOf(ordem - 1));

                planAlternatives.put(alternative);
                ordem++;
            }
            object.put("planAlternatives", planAlternatives);

            JSONArray planPhases = new JSONArray();

            int i = 0;
            // i follows the position of each alternative, which is the key of its elements in
            // exercises. Phase order restarts at 0 in each alternative and counts phases only.
            for (Item type : tiposPlanos) {
                int order = 0;
                for (Item exe : exercises.get(i)) {

                    if (exe.tag.equals("fase")) {
                        JSONObject fase = new JSONObject();
                        fase.put("descricaoAlternativa", type.desc);
                        fase.put("descricaoFase", exe.desc);
                        // The phase id is sent as is, so new phases go out with their negative
                        // temporary id.
                        fase.put("idFasesPlanoTreino", exe.id);
                        fase.put("ordem", order);

                        JSONObject phaseGlobalParameters = new JSONObject();
                        JSONArray globalParameters = new JSONArray();
                        for (Integer param : exe.parameters) {
                            globalParameters.put(String.valueOf(param));
                        }
                        phaseGlobalParameters.put("globalParameters", globalParameters);
                        JSONArray objetives = new JSONArray();
                        for (Integer objective : exe.objetives) {
                            objetives.put(String.valueOf(objective));
                        }
                        phaseGlobalParameters.put("objetives", objetives);
                        fase.put("phaseGlobalParameters", phaseGlobalParameters);
                        order++;

                        planPhases.put(fase);
                    }
                }
                i++;
            }
            object.put("planPhases", planPhases);

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager",MODE_PRIVATE);
            JSONObject planInfo = new JSONObject();

            // A predefined plan carries no dates, no member and no plan id.
            if(!preDef) {
                planInfo.put("dataFim", fim);
                planInfo.put("dataInicio", inicio);
            }
            planInfo.put("descricao", name);
            planInfo.put("fk_idTipoPlanoTreino", "1");
            // The plan is credited to the current employee, who is also sent as the one with
            // access to it.
            planInfo.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario",""));
            if(!preDef) {
                planInfo.put("fk_numSocio", numSocio);
                if (edit){
                    planInfo.put("idPlanoTreino", trainingPlanInfo.id_planoTreino);
                }
            }
            planInfo.put("observacoes", notasCliente);
            planInfo.put("observacoesProfessor", notasProf);
            JSONObject planGlobalParameters = new JSONObject();
            JSONArray globalParameters = new JSONArray();
            for (Integer param : this.globalParameters) {
                globalParameters.put(String.valueOf(param));
            }
            planGlobalParameters.put("globalParameters", globalParameters);
            JSONArray objetives = new JSONArray();
            for (Integer objective : this.globalObjetives) {
                objetives.put(String.valueOf(objective));
            }
            planGlobalParameters.put("objetives", objetives);

            planInfo.put("planGlobalParameters", planGlobalParameters);

            JSONObject trainingPlanAccess = new JSONObject();
            trainingPlanAccess.put("fk_numFuncionario", prefs.getString("numFuncionario",""));
            planInfo.put("trainingPlanAccess", trainingPlanAccess);

            object.put("planInfo", planInfo);

            // One order counter runs over every element of every alternative, rising once per
            // element written, alternative exercises and set rows included, while set members are
            // numbered separately inside getSetJSONObject. An alternative with exercise E holding
            // one alternative Q, followed by set S, gives E 0, Q 1 and S 2, and the next
            // alternative continues at 3.
            JSONArray planElements = new JSONArray();
            i = 0;
            int order = 0;
            for (Item type : tiposPlanos) {

                for (Item exe : exercises.get(i)) {
                    if (exe.tag.equals("exercise")){
                        planElements.put(getExerciseJSONObject(type, null,exe,order++,"elementId"));
                        //subExercices
                        for(Item eq: exe.subItems){
                            // Each alternative exercise is written as its own element right after
                            // its parent, with no prescription values and a pais array holding the
                            // parent's elementId. The parent's JSON was built first, which gives
                            // the parent an elementId if it had none, so pais points at a value
                            // already in the output.
                            if (eq.tag.equals("exerciseEq")) {
                                JSONObject exerciseEq = getExerciseJSONObject(type, null, eq, order++,"elementId");
                                exerciseEq.remove("prescriptionValues");
                                exerciseEq.put("prescriptionValues", new JSONArray());
                                JSONArray pais = new JSONArray();
                                pais.put(exe.elementId);
                                exerciseEq.put("pais", pais);
                                planElements.put(exerciseEq);
                            }
                        }

                    } else  if (exe.tag.equals("groupclasses")) {
                        planElements.put(getGCJSONObject(type, null,exe,order++,"elementId"));
                    } else if (exe.tag.equals("set")) {
                        // A set is written as one element that carries its members in
                        // setElementsList.
                        planElements.put(getSetJSONObject(type, null,exe,order++));
                          } else if (exe.tag.equals("fase")) {
                        // The phase itself goes into planPhases; its contents are written here as
                        // flat elements whose descricaoFase is the phase's name.
                        for(Item faseItem : exe.subItems) {
                            if (faseItem.tag.equals("exercise")) {
                                planElements.put(getExerciseJSONObject(type,exe, faseItem,order++,"elementId"));
                                //subExercices
                                for(Item eq: faseItem.subItems){
                                    if (eq.tag.equals("exerciseEq")) {
                                        JSONObject exerciseEq = getExerciseJSONObject(type, null, eq, order++,"elementId");
                                        exerciseEq.remove("prescriptionValues");
                                        exerciseEq.put("prescriptionValues", new JSONArray());
                                        JSONArray pais = new JSONArray();
                                        pais.put(faseItem.elementId);
                                        exerciseEq.put("pais", pais);
                                        planElements.put(exerciseEq);
                                    }

                                }
                            } else if (faseItem.tag.equals("groupclasses")) {
                                planElements.put(getGCJSONObject(type, exe,faseItem,order++,"elementId"));
                            } else if (faseItem.tag.equals("set")) {
                                planElements.put(getSetJSONObject(type, exe,faseItem,order++));
                            }
                        }

                    }
                }
                i++;
            }

            object.put("planElements", planElements);

            if(preDef) {
                object.put("planType",  "standard");
            }
        } catch (JSONException e) {
            // A JSON error only prints its trace; the request is still sent with whatever was
            // built up to that point.
            e.printStackTrace();
        }

        String url ;

        if(edit){
            url = "apiTrainingPlan.php?method=updateTrainingPlan";
        } else {
            url = "apiTrainingPlan.php?method=createTrainingPlan";
        }

        // The JSON text is sent as the UTF-8 request body, with the stored access token set on
        // RestClient first.
        StringEntity entity   = new StringEntity(object.toString(),"UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.postJson(getApplicationContext(),Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            // Success resets the guard and dismisses the progress dialog, then reads the success
            // flag named for the operation. Flag 1 shows the server's message and finishes a
            // regular save while a predefined save stays open; any other value only shows the
            // message, and a response that cannot be read shows the no-communication message.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                isBeingSaved = false;
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }

                String stringResponse = "";
                try {
                    stringResponse = new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                try {

                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res;
                    if(edit){
                        res = Integer.parseInt(jsonResponse.getString("successUpdateTrainingPlan"));
                    } else {
                        res = Integer.parseInt(jsonResponse.getString("successCreateTrainingPlan"));
                    }
                    String title = jsonResponse.getString("title");
                    String message = jsonResponse.getString("message");
                    if (res == 1) {
                        showAlertDialogMessage(title,message);
                        if(!preDef) {
                            finish();
                        }
                    } else {
                        showAlertDialogMessage(title,message);
                    }

                }catch (Exception e){
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                }

            }

            // On failure the screen stays open with its data, so the save can be tried again.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                isBeingSaved = false;
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

            }
        });


    }

    // Builds the element for a set: rounds, rest interval, notes, objectives and parameters, and
    // its exercise and group class members, each numbered from 0 in member order under the
    // setElementId key. A set without an elementId gets the next negative value, which is not
    // written back to the item.
    private JSONObject getSetJSONObject(Item type, Item fase,Item exe,Integer order) {
        JSONObject elem = new JSONObject();
        try {

            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase!=null?fase.desc:"");
            elem.put("elementId", exe.elementId==null?lastAddedId--:exe.elementId);
            elem.put("elementTag", "set");
            elem.put("fk_idConjuntosTreino", exe.id);
            elem.put("observacoes",exe.observacoes!=null?exe.observacoes:"");

            elem.put("numRondas", exe.nRondas);
            elem.put("tempoRonda", exe.durRondas);
            elem.put("observacoes", exe.observacoes);
            elem.put("intervaloDescanso", exe.intRondas);
            JSONObject setGlobalParameters = new JSONObject();
            JSONArray globalParameters = new JSONArray();
            for (Integer param : exe.parameters) {
                globalParameters.put(String.valueOf(param));
            }
            setGlobalParameters.put("globalParameters", globalParameters);
            JSONArray objetives = new JSONArray();
            for (Integer param : exe.objetives) {
                objetives.put(String.valueOf(param));
            }
            setGlobalParameters.put("objetives", objetives);

            elem.put("setGlobalParameters", setGlobalParameters);
            elem.put("ordem", order);

            JSONArray setElementsList = new JSONArray();
            // elementIndex counts every member, including any that is neither an exercise nor a
            // group class and so is not written.
            int elementIndex = 0;
            for (Item item : exe.subItems) {
                JSONObject elemAux = null;

                if (item.tag.equals("exercise")) {
                    elemAux = getExerciseJSONObject(type, fase,item,elementIndex,"setElementId");
                } else if (item.tag.equals("groupclasses")) {
                    elemAux = getGCJSONObject(type, fase,item,elementIndex,"setElementId");
                }
                if (elemAux != null) {
                    setElementsList.put(elemAux);
                }
                elementIndex++;

            }

            elem.put("setElementsList", setElementsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elem;
    }
    // Builds the element for an exercise or alternative exercise. An elementId missing on the item
    // is taken from lastAddedId and stored on the item, so a later pais entry naming this exercise
    // matches. Materials become objects with fk_idMateriaisTreino, and only ticked prescription
    // values are sent.
    private JSONObject getExerciseJSONObject(Item type, Item fase,Item exe,Integer order,String elementIdKey) {
        JSONObject elem = new JSONObject();
        try {

            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase!=null?fase.desc:"");
            elem.put(elementIdKey, exe.elementId==null?(exe.elementId = lastAddedId--):exe.elementId);
            elem.put("elementTag", "exercise");
            elem.put("fk_idExercicios", exe.id);

            JSONArray array = new JSONArray();
            for (Integer mat : exe.materials) {
                JSONObject matAux = new JSONObject();
                matAux.put("fk_idMateriaisTreino", mat);
                array.put(matAux);
            }
            elem.put("materials", array.length()>0?array:new JSONArray());

            elem.put("observacoes",exe.observacoes!=null?exe.observacoes:"");

            elem.put("ordem", order);

            JSONArray prescriptionValues = new JSONArray();
            for (int i = 0; i < exe.subItems.size(); i++) {
                Item subItem = exe.subItems.get(i);
                if(!subItem.tag.equals("exerciseEq") && subItem.addParameter) {// skip exercise alternatives and unticked values
                    JSONObject val = new JSONObject();
                    val.put("fk_idParametrosPrescricaoTreino", subItem.id);
                    // The prescription order is 1-based and counts positions in subItems, skipped
                    // items included. If an alternative sits at index 0, the first value
                    // sent gets ordem 2.
                    val.put("ordem", i + 1);
                    val.put("parametro", subItem.desc);
                    val.put("valorPrescrito", subItem.result);

                    prescriptionValues.put(val);
                }
            }

            elem.put("prescriptionValues", prescriptionValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elem;
    }
    // Builds the element for a group class; the weekday and hour are copied from otherParams only
    // when present, under the diaSemana and horas keys that getGCFromJSON reads back.
    private JSONObject getGCJSONObject(Item type, Item fase,Item exe, Integer order,String elementIdKey) {
        JSONObject elem = new JSONObject();
        try {

            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase!=null?fase.desc:"");
            if (exe.otherParams.containsKey("dia_semana")) {
                elem.put("diaSemana", exe.otherParams.get("dia_semana"));
            }

            elem.put(elementIdKey, exe.elementId==null?lastAddedId--:exe.elementId);
            elem.put("elementTag", "groupClass");
            elem.put("fk_idAtividadesGrupo", exe.id);


            if (exe.otherParams.containsKey("hora")) {
                elem.put("horas", exe.otherParams.get("hora"));
            }

            elem.put("observacoes",exe.observacoes!=null?exe.observacoes:"");
            elem.put("ordem", order);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return elem;
    }
    // Copies the shown alternative into a new one. Unused default names are offered with a last
    // entry for a named copy; when every default is used, the general info screen opens at once as
    // type 6 and onActivityResult makes the copy. Objectives and parameters are copied into new
    // lists so the two alternatives do not share them.
    private void replicateType() {
        ArrayList<String> namestoValidate = new ArrayList<>();
        for (Item item : tiposPlanos) {
            namestoValidate.add(item.desc.toUpperCase());
        }

        ArrayList<String> tiposPlanosAux = new ArrayList<>();
        for (Item alt : trainingPlanConfigSingleton.defaultPlanAlternatives) {
            if (!namestoValidate.contains(alt.desc.toUpperCase())) {
                tiposPlanosAux.add(alt.desc);
            }
        }
        tiposPlanosAux.add(getString(R.string.add_new_type_plan));

        final ArrayList<Integer> objectives = new ArrayList<>();
        objectives.addAll(tiposPlanos.get(indexTiposPlanos).objetives);

        final ArrayList<Integer> parameters = new ArrayList<>();
        parameters.addAll(tiposPlanos.get(indexTiposPlanos).parameters);
        if(tiposPlanosAux.size() == 1) {

            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            generalInfoIntent.putExtra("type", 6);
            generalInfoIntent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
            generalInfoIntent.putExtra("objectives", objectives);
            generalInfoIntent.putExtra("parameters", parameters);
            generalInfoIntent.putExtra("namestoValidate", namestoValidate);
            startActivityForResult(generalInfoIntent, 10000);
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.choose_plan)
                        .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == tiposPlanosAux.size() - 1) {

                                    Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                    generalInfoIntent.putExtra("type", 6);
                                    generalInfoIntent.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
                                    generalInfoIntent.putExtra("objectives", objectives);
                                    generalInfoIntent.putExtra("parameters", parameters);
                                    generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                                    startActivityForResult(generalInfoIntent, 10000);
                                } else {
                                    // Clones are taken before addType moves indexTiposPlanos and
                                    // are put under the new key afterwards, replacing the empty
                                    // list addType left there.
                                    ArrayList<Item> aux = new ArrayList<>();
                                    for (Item item : exercises.get(indexTiposPlanos)) {
                                        aux.add(item.clone());
                                    }
                                    addType(tiposPlanosAux.get(which), objectives, parameters);
                                    exercises.put(indexTiposPlanos, aux);
                                    setAdapter();
                                }
                            }
                        });

                builder.create().show();

        }
    }
    // Loads the plan this screen was opened for.
    public void getTrainingPlan() {
        getTrainingPlan(trainingPlanInfo.id_planoTreino);
    }
    // Fetches a plan and rebuilds alternatives and elements from it in passes: alternatives,
    // top-level elements, phases, phase contents, and finally alternative exercises attached to
    // their parents. The order matters because contents need their phase and alternatives need
    // their parent to exist already. exitDialogFlag is saved first because each addType and
    // addFase rebuild sets it.
    public void getTrainingPlan(Integer id_planoTreino) {
        final boolean changedBeforeLoading = exitDialogFlag;
        progressDialog = ProgressDialog.show(this, getString(R.string.VirtualGymTrainingDataActivity_1), getString(R.string.VirtualGymTrainingDataActivity_2));
        RequestParams params = new RequestParams();
        params.put("fk_idPlanoTreino", id_planoTreino);
        RestClient.get("apiTrainingPlan.php?method=getTrainingPlan", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // Dismissal errors are ignored so the response is processed even if the dialog
                    // is already gone.
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    if (jsonResponse.getInt("successGetTrainingPlan") == 1) {
                        //alternatives
                        JSONArray getPlanAlternatives = jsonResponse.getJSONArray("getPlanAlternatives");

                        // Each alternative goes through addType with its server id, in response
                        // order, and becomes the selected one as it is added.
                        for (int i = 0; i < getPlanAlternatives.length(); i++) {
                            JSONObject getPlanAlternativesRow = getPlanAlternatives.getJSONObject(i);

                            JSONObject alternativeGlobalParameters = getPlanAlternativesRow.getJSONObject("alternativeGlobalParameters");

                            JSONArray objetivesArray = alternativeGlobalParameters.getJSONArray("objetives");
                            ArrayList<Integer> objetives = new ArrayList<>();
                            for (int j = 0; j < objetivesArray.length(); j++) {
                                objetives.add(objetivesArray.getInt(j));
                            }
                            JSONArray globalParameters = alternativeGlobalParameters.getJSONArray("globalParameters");
                            ArrayList<Integer> parameters = new ArrayList<>();
                            for (int j = 0; j < globalParameters.length(); j++) {
                                parameters.add(globalParameters.getInt(j));
                            }

                            addType(getPlanAlternativesRow.getInt("idAlternativasPlanoTreino"),getPlanAlternativesRow.getString("descricaoAlternativa"), objetives, parameters);

                        }

                        JSONArray getPlanElements = jsonResponse.getJSONArray("getPlanElements");
                        for (int i = 0; i < getPlanElements.length(); i++) {
                            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
                            // Elements find their alternative by description; the loop stops at
                            // the first alternative with the same name.
                            int indexType = 0;

                            for(Item plan: tiposPlanos){
                                if(plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                                    break;
                                }
                                indexType++;
                            }


                            JSONArray pais = new JSONArray();

                            if(getPlanElementsRow.has("pais")){
                                pais = getPlanElementsRow.getJSONArray("pais");
                            }

                            // Top-level elements have descricaoFase as the text "null"; exercises
                            // with a parent are left for the last pass.
                            if(getPlanElementsRow.getString("elementTag").equals("exercise") && getPlanElementsRow.getString("descricaoFase").equals("null") && pais.length()==0  ) {
                                exercises.get(indexType).add(getExerciseFromJSON(getPlanElementsRow));
                            } else 
                            if(getPlanElementsRow.getString("elementTag").equals("set") && getPlanElementsRow.getString("descricaoFase").equals("null") ) {
                                exercises.get(indexType).add(getSetFromJSON(getPlanElementsRow));
                            } else
                            if(getPlanElementsRow.getString("elementTag").equals("groupClass") && getPlanElementsRow.getString("descricaoFase").equals("null") ) {
                                exercises.get(indexType).add(getGCFromJSON(getPlanElementsRow));
                            }
                        }
                        //add fases
                        JSONArray getPlanPhases = jsonResponse.getJSONArray("getPlanPhases");
                        // indexTiposPlanos is moved to the phase's alternative so addFase appends
                        // there. Phases come after the top-level elements added in the previous
                        // pass, so in the rebuilt list each alternative's phases follow its other
                        // top-level elements.
                        for (int i = 0; i < getPlanPhases.length(); i++) {
                            JSONObject getPlanPhasesRow = getPlanPhases.getJSONObject(i);
                            int indexType = 0;
                            for(Item plan: tiposPlanos){
                                if(plan.desc.equals(getPlanPhasesRow.getString("descricaoAlternativa"))) {
                                    break;
                                }
                                indexType++;
                            }

                            JSONObject phaseGlobalParameters = getPlanPhasesRow.getJSONObject("phaseGlobalParameters");

                            JSONArray objetivesArray = phaseGlobalParameters.getJSONArray("objetives");
                            ArrayList<Integer> objetives = new ArrayList<>();
                            for (int j = 0; j < objetivesArray.length(); j++) {
                                objetives.add(objetivesArray.getInt(j));
                            }
                            JSONArray globalParameters = phaseGlobalParameters.getJSONArray("globalParameters");
                            ArrayList<Integer> parameters = new ArrayList<>();
                            for (int j = 0; j < globalParameters.length(); j++) {
                                parameters.add(globalParameters.getInt(j));
                            }
                            indexTiposPlanos = indexType;
                            addFase(getPlanPhasesRow.getInt("idFasesPlanoTreino"),getPlanPhasesRow.getString("descricaoFase"),objetives,parameters);


                        }
                        //add exercises to fase
                        for (int i = 0; i < getPlanElements.length(); i++) {
                            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
                             // Elements with a phase name go into the first phase of their
                             // alternative with that name and take its id as idFase; members of a
                             // set inside a phase take it too.
                             if(!getPlanElementsRow.getString("descricaoFase").equals("null")){
                                 int indexType = 0;
                                 for(Item plan: tiposPlanos){
                                     if(plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                                         break;
                                     }
                                     indexType++;
                                 }
                                 Item fase = null;
                                 for (Item faseAux :exercises.get(indexType)) {
                                     if( faseAux.tag.equals("fase") && faseAux.desc.equals(getPlanElementsRow.getString("descricaoFase"))){
                                         fase = faseAux;
                                         break;
                                     }
                                 }
                                 if(fase!=null){
                                     if(fase.subItems==null) {
                                         fase.subItems = new ArrayList<>();
                                     }
                                     if(getPlanElementsRow.getString("elementTag").equals("exercise")) {
                                         Item exercise = getExerciseFromJSON(getPlanElementsRow);
                                         exercise.idFase = fase.id;
                                         fase.subItems.add(exercise);
                                     } else
                                     if(getPlanElementsRow.getString("elementTag").equals("set")) {
                                         Item exercise = getSetFromJSON(getPlanElementsRow);
                                         exercise.idFase = fase.id;

                                         if(exercise.subItems !=null) {
                                             for (Item setExercise : exercise.subItems) {
                                                 setExercise.idFase = fase.id;
                                             }
                                         }

                                         fase.subItems.add(exercise);
                                     } else
                                     if(getPlanElementsRow.getString("elementTag").equals("groupClass")) {
                                         Item exercise = getGCFromJSON(getPlanElementsRow);
                                         exercise.idFase = fase.id;
                                         fase.subItems.add(exercise);
                                     }

                                 }
                             }
                        }
                        //add sub items
                        for (int i = 0; i < getPlanElements.length(); i++) {
                            // Top-level exercises with a parent become alternatives: tagged
                            // exerciseEq and appended to the item whose elementId equals the first
                            // pais entry, searched among top-level items and the children of
                            // phases.
                            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
                            int indexType = 0;
                            for(Item plan: tiposPlanos){
                                if(plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                                    break;
                                }
                                indexType++;
                            }
                            JSONArray pais = new JSONArray();
                            if (getPlanElementsRow.has("pais")) {
                                 pais = getPlanElementsRow.getJSONArray("pais");
                            }
                            if (getPlanElementsRow.getString("elementTag").equals("exercise") && getPlanElementsRow.getString("descricaoFase").equals("null") && pais.length() > 0) {
                                Item exe = getExerciseFromJSON(getPlanElementsRow);
                                exe.tag ="exerciseEq";

                                for (Item item : exercises.get(indexType)) {
                                    if (item.elementId != null && item.elementId.equals(pais.getInt(0))) {
                                        if (item.subItems == null) {
                                            item.subItems = new ArrayList<>();
                                        }
                                        item.subItems.add(exe);

                                    } else if (item.tag.equals("fase")) {
                                        for (Item faseItem : item.subItems) {
                                            if (faseItem.elementId != null && faseItem.elementId.equals(pais.getInt(0))) {
                                                if(faseItem.subItems==null){
                                                    faseItem.subItems = new ArrayList<>();
                                                }
                                                faseItem.subItems.add(exe);

                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Listeners are wired only now that the tree exists, and the first
                        // alternative is selected and drawn.
                        setInitalLayout();
                        indexTiposPlanos = 0;
                        changePlanType();
                        // Building the loaded plan is no change of the user's.
                        exitDialogFlag = changedBeforeLoading;
                    } else {
                        // A failure flag shows the server's title and message when both are
                        // present, and a default message otherwise.
                        if (jsonResponse.has("title") && jsonResponse.has("message")) {
                            showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
            }
        });

    }
    // Builds a group class item with category 0, taking the element id, notes, weekday and hour
    // when present.
    private Item getGCFromJSON(JSONObject getPlanElementsRow) throws JSONException {
        Item gc = new Item(0, getPlanElementsRow.getInt("fk_idAtividadesGrupo"), getPlanElementsRow.getString("descricaoElemento"), "groupclasses");

        if (getPlanElementsRow.has("elementId")) {
            gc.elementId = getPlanElementsRow.getInt("elementId");
        }
        if (getPlanElementsRow.has("observacoes")) {
            gc.observacoes = getPlanElementsRow.getString("observacoes");
        }
        if (getPlanElementsRow.has("diaSemana")) {
            gc.otherParams.put("dia_semana", getPlanElementsRow.getString("diaSemana"));
        }
        if (getPlanElementsRow.has("horas")) {
            gc.otherParams.put("hora", getPlanElementsRow.getString("horas"));
        }

        return gc;
    }
    // Builds an exercise item. exerciseMainCategory picks the placeholder image in getView. The
    // image path comes from the first media entry's imageDetails, and a top-level imagePath, when
    // present, replaces it. Each prescription value becomes a child holding the parameter id and
    // its prescribed result.
    private Item getExerciseFromJSON(JSONObject getPlanElementsRow) throws JSONException {
        Item exercise = new Item(getPlanElementsRow.getInt("exerciseMainCategory"), getPlanElementsRow.getInt("fk_idExercicios"), getPlanElementsRow.getString("descricaoElemento"), "exercise");
        if(getPlanElementsRow.has("elementId")) {
            exercise.elementId = getPlanElementsRow.getInt("elementId");
        }
         if(getPlanElementsRow.has("media")){
             JSONArray media = getPlanElementsRow.getJSONArray("media");
             if(media.length()>0) {
                 if (media.getJSONObject(0).has("imageDetails")) {
                     JSONObject imageDetails = media.getJSONObject(0).getJSONObject("imageDetails");
                     if (imageDetails.has("s3Filepath")) {
                         exercise.otherParams.put("s3Filepath", imageDetails.getString("s3Filepath"));
                     }
                 }
             }
        }
        if(getPlanElementsRow.has("imagePath")) {
            exercise.otherParams.put("s3Filepath", getPlanElementsRow.getString("imagePath"));
        }

        exercise.subItems = new ArrayList<>();
        JSONArray prescriptionValues = getPlanElementsRow.getJSONArray("prescriptionValues");
        for(int i=0;i<prescriptionValues.length();i++){
            JSONObject prescriptionValuesRow = prescriptionValues.getJSONObject(i);
            Item value = new Item(0,prescriptionValuesRow.getInt("fk_idParametrosPrescricaoTreino"),prescriptionValuesRow.getString("parametro"));
            value.result = prescriptionValuesRow.getString("valorPrescrito");
            exercise.subItems.add(value);
        }
        if(getPlanElementsRow.has("observacoes")) {
            exercise.observacoes = getPlanElementsRow.getString("observacoes");
        }
        if(getPlanElementsRow.has("materials")) {
            JSONArray materials = getPlanElementsRow.getJSONArray("materials");
            for(int i=0;i<materials.length();i++){
                JSONObject materialsRow = materials.getJSONObject(i);
                exercise.materials.add(materialsRow.getInt("fk_idMateriaisTreino"));
            }
        }

        return exercise;
    }
    // Builds a set item with its objectives, parameters, notes and round settings, and its
    // exercise and group class members, each marked with the set's id in idConjunto.
    private Item getSetFromJSON(JSONObject getPlanElementsRow) throws JSONException {
        Item exercise = new Item(0, getPlanElementsRow.getInt("fk_idConjuntosTreino"), getPlanElementsRow.getString("descricaoElemento"), "set");

        if(getPlanElementsRow.has("elementId")) {
            exercise.elementId = getPlanElementsRow.getInt("elementId");
        }


        JSONObject setGlobalParameters = getPlanElementsRow.getJSONObject("setGlobalParameters");

        JSONArray objetivesArray = setGlobalParameters.getJSONArray("objetives");
        ArrayList<Integer> objetives = new ArrayList<>();
        for (int j = 0; j < objetivesArray.length(); j++) {
            objetives.add(objetivesArray.getInt(j));
        }
        JSONArray globalParameters = setGlobalParameters.getJSONArray("globalParameters");
        ArrayList<Integer> parameters = new ArrayList<>();
        for (int j = 0; j < globalParameters.length(); j++) {
            parameters.add(globalParameters.getInt(j));
        }
        exercise.objetives = objetives;
        exercise.parameters = parameters;

        exercise.observacoes=  getPlanElementsRow.getString("observacoes");

        // A round field read as the text "null" becomes 0, while "3" becomes 3.
        exercise.nRondas = !getPlanElementsRow.getString("numRondas").equals("null")? getPlanElementsRow.getInt("numRondas"):0;
        exercise.durRondas = !getPlanElementsRow.getString("tempoRonda").equals("null")? getPlanElementsRow.getInt("tempoRonda"):0;
        exercise.intRondas = !getPlanElementsRow.getString("intervaloDescanso").equals("null")? getPlanElementsRow.getInt("intervaloDescanso"):0;



        //possíveis elementos dentro do set

        exercise.subItems = new ArrayList<>();
        JSONArray exercises = getPlanElementsRow.getJSONArray("setElementsList");
        for (int i = 0; i < exercises.length(); i++) {
            JSONObject exercisesRow = exercises.getJSONObject(i);
            if(exercisesRow.getString("elementTag").equals("exercise")) {
                Item aux =   getExerciseFromJSON(exercisesRow);
                aux.idConjunto  = exercise.id;
                exercise.subItems.add(aux);
            } else if(exercisesRow.getString("elementTag").equals("groupClass")) {
                Item aux =   getGCFromJSON(exercisesRow);
                aux.idConjunto  = exercise.id;
                exercise.subItems.add(aux);
            }
        }

        return exercise;
    }

    // Shows a one-button message dialog; any exception from building or showing it is swallowed,
    // so a dialog that cannot be shown does not throw out of a network callback.
    private void showAlertDialogMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        } catch (Exception ignored){

        }
    }
    // Flattens the shown alternative into list rows and refreshes the adapter. Exercises and group
    // classes are rows, and an expanded exercise is followed by its alternatives. An expanded set
    // is followed by its members and a ghost holding its id; an expanded phase by its contents and
    // a ghost holding its id, each expanded set inside getting a ghost with both ids. One ghost
    // always closes the list. Phase P holding set S holding exercise E, all expanded, gives P, S,
    // E, ghost(P,S), ghost(P), final ghost.
    private void setAdapter() {
        hideKeyboard();
        // The first list build comes from loading, not from a user change, so it must not mark the
        // plan as dirty. Every later rebuild sets exitDialogFlag (a plan loaded from the server
        // puts it back afterwards), and the back button then shows the save prompt.
        if(firstTime){
            firstTime = false;
        }else {
            exitDialogFlag = true;
        }

        // The rows are the tree's own items, not copies, so changes made through a row change the
        // plan.
        aux = new ArrayList<>();
        if (exercises.get(indexTiposPlanos) != null) {

            for (Item item : exercises.get(indexTiposPlanos)) {


                if (item.tag.equals("exercise") || item.tag.equals("groupclasses")) {
                    aux.add(item);
                    if (item.tag.equals("exercise") && !item.isColapsed()) {
                        for (Item subItem : item.subItems) {
                            if (subItem.tag.equals("exerciseEq")) {
                                aux.add(subItem);
                            }
                        }
                    }

                } else if (item.tag.equals("set") ) {

                    aux.add(item);
                    if(!item.isColapsed()) {
                        for (Item itemAux : item.subItems) {
                            if (itemAux.tag.equals("exercise") || itemAux.tag.equals("groupclasses")) {
                                aux.add(itemAux);
                            }
                        }
                        Item ghost = new Item(0, 0,  getString(R.string.add_element_label), "ghost");
                        ghost.idConjunto = item.id;
                        aux.add(ghost);
                    }
                } else if (item.tag.equals("fase") && item.subItems != null) {

                    aux.add(item);
                    if(!item.isColapsed()) {
                        for (Item itemAux : item.subItems) {
                            if (itemAux.tag.equals("exercise") || itemAux.tag.equals("groupclasses")) {
                                aux.add(itemAux);
                                if (itemAux.tag.equals("exercise") && !itemAux.isColapsed()) {
                                    for (Item subItem : itemAux.subItems) {
                                        if (subItem.tag.equals("exerciseEq")) {
                                            // Alternatives inside a phase get the phase id here,
                                            // which makes getView show the phase indent for them.
                                            subItem.idFase = item.id;
                                            aux.add(subItem);
                                        }
                                    }
                                }
                            } else if (itemAux.tag.equals("set")) {

                                aux.add(itemAux);
                                if(!itemAux.isColapsed()) {
                                    for (Item setItem : itemAux.subItems) {
                                        if (setItem.tag.equals("exercise") || setItem.tag.equals("groupclasses")) {
                                            aux.add(setItem);

                                        }
                                    }
                                    Item ghost = new Item(0, 0,  getString(R.string.add_element_label), "ghost");
                                    ghost.idFase = item.id;
                                    ghost.idConjunto = itemAux.id;
                                    aux.add(ghost);
                                }
                            }
                        }
                        Item ghost = new Item(0, 0,  getString(R.string.add_element_label), "ghost");
                        ghost.idFase = item.id;
                        aux.add(ghost);
                    }
                }
            }
        }
        aux.add(new Item(0,0, getString(R.string.add_element_label),"ghost"));

        // The first build also sets the list-level drag listener that scrolls the list while
        // dragging.
        if(adapter == null){
           adapter = new CustomAdapter(aux);
            listExercisesListView.setAdapter(adapter);

            listExercisesListView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {

                    final int action = event.getAction();
                    // Handles each of the expected events
                    switch(action) {
                        // While the pointer is over a row other than the dragged one, the list
                        // scrolls by one row when that row is within one of the first or last
                        // visible row. With rows 5 to 14 visible, hovering over 13, 14 or 15
                        // scrolls to 15, and hovering over 4, 5 or 6 scrolls to 4.
                        case DragEvent.ACTION_DRAG_LOCATION: {
                            if (PositionOfDraggedItem == -1) {
                                PositionOfDraggedItem = pos;
                            }
                            PositionOfItemDraggedOver = pos;
                            int PositionOfLastVisibleView = listExercisesListView.getLastVisiblePosition();
                            int PositionOfFirstVisibleView = listExercisesListView.getFirstVisiblePosition();

                            if(PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem) {
                                if(PositionOfItemDraggedOver == PositionOfLastVisibleView - 1 || PositionOfItemDraggedOver == PositionOfLastVisibleView || PositionOfItemDraggedOver == PositionOfLastVisibleView + 1) {
                                    //Scroll down by 1 position...
                                    listExercisesListView.smoothScrollToPosition(PositionOfLastVisibleView + 1);
                                } else if (PositionOfItemDraggedOver == PositionOfFirstVisibleView-1 || PositionOfItemDraggedOver == PositionOfFirstVisibleView + 1 || PositionOfItemDraggedOver == PositionOfFirstVisibleView) {
                                    //Scroll up by 1 position...
                                    listExercisesListView.smoothScrollToPosition(PositionOfFirstVisibleView - 1);

                                }
                            }

                            break;
                        }
                    }
                    // Returning true keeps this listener receiving the drag's later events.
                    return true;
                }
            });
        } else {
            adapter.items.clear();
            adapter.items.addAll(aux);
            adapter.notifyDataSetChanged();
        }
    }
    // Adapter over the flattened rows that also drives drag and drop. Its touch listener records
    // where each row was last touched so the drag shadow is anchored there; a long press starts
    // the drag with the row's position in initialPositon, and a drop on a row calls
    // changePostition with the item at that position and the item dropped on.
    public class CustomAdapter extends BaseAdapter  implements View.OnTouchListener{
        ArrayList<Item> items;
        private int firstPosition, lastPosition, prevPosition;
        /**
         * Formats a date as the full weekday name in the default locale, used for a group class's
         * day.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        public CustomAdapter(ArrayList<Item> items){
            this.items=items;

        }
        @Override public int getCount() {
            return items.size();
        }
        @Override public Item getItem(int position) {
            return items.get(position);
        }
        @Override public long getItemId(int position) {
            return position;
        }
        /**
         * Binds one row. Recycled views keep their ViewHolder, so every visibility, text and
         * listener is set on each call, or a row would keep what it showed for another item.
         * Ghosts get the add layout and open the add menu; other rows get collapse, drag, details
         * and option handlers that depend on the item's tag.
         */
        @Override public View getView(final int position, View convertView, ViewGroup parent) {

            Item item = items.get(position);
            final View view;
            ViewHolder vh;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);
                view.setOnTouchListener(this);
                vh = new ViewHolder(view);
                vh.setItem(item);
                view.setTag(vh);
            } else {
                view = convertView;
                vh = (ViewHolder) convertView.getTag();

            }
            // The first indent shows when the item is in a phase, the second when it is in a set
            // or is an alternative exercise.
            vh.separator1.setVisibility(item.idFase ==null? View.GONE:View.VISIBLE);
            vh.separator2.setVisibility(item.idConjunto ==null && !item.tag.equals("exerciseEq")? View.GONE:View.VISIBLE);
            // Alternative exercises are not drop targets, and a recycled row has its drag listener
            // cleared.
            if(item.tag.equals("exerciseEq")){
                view.setOnDragListener(null);
            } else {
                view.setOnDragListener(new View.OnDragListener() {

                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        final int action = event.getAction();
                        ListView listView = v.getRootView().findViewById(R.id.listExercisesListView);

                        switch(action) {
                            // Entering a row marks it with a top line, where the drop would
                            // insert, and records its position for the list's scroll logic.
                            case DragEvent.ACTION_DRAG_ENTERED: {
                                prevPosition = listView.getPositionForView(v);
                                v.setBackgroundResource(R.drawable.line_top);
                                pos = listView.getPositionForView(v);
                                break;
                            }
                            case DragEvent.ACTION_DRAG_EXITED:
                                v.setBackgroundResource(android.R.color.transparent);
                                break;
                            // The dragged item is read from the row where the drag began and the
                            // target from the row dropped on; changePostition inserts the dragged
                            // item before the target.
                            case DragEvent.ACTION_DROP: {
                                changePostition(items.get(initialPositon), items.get(listView.getPositionForView(v)));
                                v.setBackgroundResource(android.R.color.transparent);

                                break;
                            }
                        }
                        return true;
                    }
                });
            }
            // Ghost rows show only their italic label and an add icon; a click opens the add menu,
            // whose options follow the ghost's phase and set ids.
            if (item.tag.equals("ghost")) {

                vh.textViewNome.setTypeface(null, Typeface.ITALIC);
                vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                vh.linearLayoutExpandaded.setVisibility(View.GONE);
                vh.textViewInfo.setVisibility(View.GONE);
                vh.textViewObs.setVisibility(View.GONE);
                ((View) vh.itemImageViewExercise.getParent()).setVisibility(View.GONE);// = rl
                vh.imageViewColapse.setVisibility(View.GONE);
                vh.checkboxExercise.setVisibility(View.GONE);
                vh.imageViewAddElement.setVisibility(View.VISIBLE);
                vh.itemImageViewExercise.setVisibility(View.INVISIBLE);
                vh.imageViewOptions.setVisibility(View.INVISIBLE);
                vh.textViewNome.setText(item.desc);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exercisePopup(item, position);
                    }
                });

             } else {// not a ghost
                vh.textViewNome.setTypeface(null, Typeface.BOLD);
                ((View) vh.itemImageViewExercise.getParent()).setVisibility(View.VISIBLE);

                // In checkbox mode exercise rows show a checkbox instead of the collapse arrow.
                vh.imageViewColapse.setVisibility(VirtualGymManageTrainPlanAtivity.this.multipleSelection && item.tag.equals("exercise") ?View.GONE:View.VISIBLE);
                vh.checkboxExercise.setVisibility(VirtualGymManageTrainPlanAtivity.this.multipleSelection && item.tag.equals("exercise")?View.VISIBLE:View.GONE);

                vh.imageViewAddElement.setVisibility(View.GONE);
                vh.itemImageViewExercise.setVisibility(View.VISIBLE);
                vh.imageViewOptions.setVisibility(View.VISIBLE);
                if (item.tag.equals("exercise")) {

                    // The old listener is removed before setChecked so restoring the state of a
                    // recycled row does not write it into the item the row showed before.
                    vh.checkboxExercise.setOnCheckedChangeListener(null);
                    vh.checkboxExercise.setChecked(item.addParametersToMultipleChange);
                    vh.checkboxExercise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.addParametersToMultipleChange = isChecked;
                        }
                    });
                }
                vh.textViewNome.setText(item.desc);
                // Leaf rows show their details and notes only when expanded and outside checkbox
                // mode; the expanded layout stays hidden either way.
                if(item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq") ) {
                    if (item.isColapsed() || multipleSelection) {
                        vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        vh.linearLayoutExpandaded.setVisibility(View.GONE);
                        vh.textViewInfo.setVisibility(View.GONE);
                        vh.textViewObs.setVisibility(View.GONE);
                        vh.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_right));
                    } else {
                        vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        vh.linearLayoutExpandaded.setVisibility(View.GONE);
                        vh.textViewInfo.setVisibility(View.VISIBLE);
                        vh.textViewObs.setVisibility(View.VISIBLE);
                        vh.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                    }
                } else {
                    // Sets and phases never show details; the arrow only shows whether their
                    // contents are listed.
                    vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                    vh.linearLayoutExpandaded.setVisibility(View.GONE);
                    vh.textViewInfo.setVisibility(View.GONE);
                    vh.textViewObs.setVisibility(View.GONE);
                    vh.imageViewColapse.setImageDrawable(getResources().getDrawable(item.isColapsed() ? R.drawable.icon_arrow_right : R.drawable.icon_arrow_down));

                }
                View.OnClickListener toogleColapse = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Expanding or collapsing an exercise or group class first collapses every
                        // such row in the list, so at most one listed row of these kinds is
                        // expanded afterwards, while sets and phases toggle alone. The new state
                        // is taken before that loop, since the loop also collapses the clicked
                        // item.
                        boolean colapse = !item.isColapsed();

                        if(item.tag.equals("exercise") || item.tag.equals("groupclasses")){
                            for (Item aux : items) {
                                if (aux.tag.equals("exercise") || aux.tag.equals("groupclasses")) {
                                    aux.setColapsed(true);
                                }
                            }
                        }

                        item.setColapsed(colapse);
                        VirtualGymManageTrainPlanAtivity.this.setAdapter();

                    }
                };

                view.setOnClickListener(toogleColapse);
                vh.imageViewColapse.setOnClickListener(toogleColapse);

                // An item without an image path loads the bare base URL; the placeholder chosen
                // from the category is shown while loading and on error, with 2, 3 and 4 having
                // their own images and any other value using the functional one.
                String url = Constants.AMAZON_IMAGES_URL;
                if(item.otherParams.containsKey("s3Filepath")){
                    url+= item.otherParams.get("s3Filepath");
                }
                int noExerciseId = R.drawable.no_funcional;
                if (item.idMainCategory == 2) {
                    noExerciseId = R.drawable.no_cardio;
                } else if (item.idMainCategory == 3) {
                    noExerciseId = R.drawable.no_musculacao;
                } else if (item.idMainCategory == 4) {
                    noExerciseId = R.drawable.no_alongamento;
                }

                // Phases, sets and group classes use fixed icons with 12dp top and bottom padding;
                // exercises and alternatives load their image at 50dp square without the memory
                // cache.
                if(item.tag.equals("fase")) {
                    vh.itemImageViewExercise.setPadding(0,LayoutUtilities.dp2px(getApplicationContext(),12),0,LayoutUtilities.dp2px(getApplicationContext(),12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.fase_presc);

                } else  if(item.tag.equals("set")) {
                    vh.itemImageViewExercise.setPadding(0,LayoutUtilities.dp2px(getApplicationContext(),12),0,LayoutUtilities.dp2px(getApplicationContext(),12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.conjunto);

                } else  if(item.tag.equals("groupclasses")) {
                    vh.itemImageViewExercise.setPadding(0,LayoutUtilities.dp2px(getApplicationContext(),12),0,LayoutUtilities.dp2px(getApplicationContext(),12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.groupclassiconfray);

                } else {
                    vh.itemImageViewExercise.setPadding(0,0,0,0);
                    Picasso.get().load(url).error(noExerciseId).memoryPolicy(MemoryPolicy.NO_CACHE).resize(LayoutUtilities.dp2px(getApplicationContext(),50),LayoutUtilities.dp2px(getApplicationContext(),50)).placeholder(noExerciseId).into(vh.itemImageViewExercise);
                }
   


                    final View dragView = view;

                    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The drag records where it started; the shadow's touch point is the
                            // last touch on the row rounded to the nearest pixel, so 10.6 becomes
                            // 11. The row view is passed as the drag's local state.
                            initialPositon = position;
                            PositionOfDraggedItem = position;
                            ViewHolder vh = (ViewHolder) dragView.getTag();
                            final int touchedX = (int) (vh.lastTouchedX + 0.5f);
                            final int touchedY = (int) (vh.lastTouchedY + 0.5f);
                            dragView.startDrag(
                                    null,
                                    new View.DragShadowBuilder(dragView) { // shadow anchored at the last touched point
                                        @Override
                                        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                                            super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                                            shadowTouchPoint.x = touchedX;
                                            shadowTouchPoint.y = touchedY;
                                        }

                                        @Override
                                        public void onDrawShadow(Canvas canvas) {
                                            super.onDrawShadow(canvas);
                                        }
                                    },
                                    dragView,
                                    0);
                            return true;
                        }
                    };
                // Alternative exercises cannot be dragged, and recycled rows have their long-press
                // listeners cleared.
                if(!item.tag.equals("exerciseEq")) {
                    view.setOnLongClickListener(onLongClickListener);
                    vh.itemImageViewExercise.setOnLongClickListener(onLongClickListener);
                    vh.imageViewColapse.setOnLongClickListener(onLongClickListener);
                } else {
                    view.setOnLongClickListener(null);
                    vh.itemImageViewExercise.setOnLongClickListener(null);
                    vh.imageViewColapse.setOnLongClickListener(null);
                }


                // Details list each ticked prescription value as "name: value" on its own line,
                // then the materials named in the configured list, in that list's order and
                // separated by "; ", then a group class's weekday and hour.
                StringBuilder info = new StringBuilder("");
                if (item.subItems != null && item.tag.equals("exercise")) {
                    for (Item aux : item.subItems) {
                        if(aux.addParameter && !aux.tag.equals("exerciseEq")){
                            info.append("•   ").append(aux.desc).append(": ").append(aux.result).append("\n");
                        }
                    }
                }

                TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
                if (item.materials.size() > 0) {
                    info.append("•   ").append(getString(R.string.materials_label)).append(": ");
                    for (Item mat : trainingPlanConfigSingleton.trainingMaterials) {
                        if (item.materials.contains(mat.id)) {
                            info.append(mat.desc).append("; ");
                        }
                    }
                }
                if (item.tag.equals("groupclasses") && item.otherParams.size() > 0) {
                    if (item.otherParams.containsKey("dia_semana")) {
                        try {
                            Calendar aux = Calendar.getInstance();
                            // dia_semana is shifted by 2 before being set as DAY_OF_WEEK, where
                            // Calendar counts SUNDAY as 1 and MONDAY as 2, so "0" shows Monday and
                            // "5" Saturday. A value that fails to parse adds no line.
                            int auxDia = Integer.parseInt(item.otherParams.get("dia_semana")) + 2;
                            aux.set(Calendar.DAY_OF_WEEK, auxDia);
                            info.append("•   ").append(getString(R.string.day_of_week)).append(": ").append(format.format(aux.getTime())).append("\n");
                        } catch (Exception e) {
                        }
                    }
                    if (item.otherParams.containsKey("hora")) {
                        info.append("•   ").append(getString(R.string.times_label)).append(": ").append(item.otherParams.get("hora")).append("\n");
                    }
                }


                vh.textViewInfo.setText(info.toString());

                // Notes show through a format string; none or empty shows a fixed italic label.
                if(item.observacoes!=null && !item.observacoes.equals("")) {
                    vh.textViewObs.setText(String.format(getString(R.string.obs_formated), item.observacoes));
                    vh.textViewObs.setTypeface(null, Typeface.NORMAL);
                } else {
                    vh.textViewObs.setText(R.string.no_obs_label);
                    vh.textViewObs.setTypeface(null, Typeface.ITALIC);
                }
                // Alternative exercises never show notes; other rows keep the visibility set by
                // the collapse branch.
                vh.textViewObs.setVisibility(item.tag.equals("exerciseEq")? View.GONE: vh.textViewObs.getVisibility());

                vh.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTextDialogNotes(item);
                    }
                });

                vh.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteRow(item);
                    }
                });

                // Group class rows hide the edit button, which opens the prescription values
                // screen.
                vh.imageViewEditExercise.setVisibility(item.tag.equals("groupclasses")?View.GONE:View.VISIBLE);
                vh.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editExercise(item);
                    }
                });
                if (item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")) {
                    // Leaf rows get a menu whose entries depend on the tag: a group class offers
                    // notes and delete, an alternative offers edit and delete, and an exercise
                    // offers edit, notes, exchange, replicate and delete, plus adding alternatives
                    // only when it is not inside a set.
                    vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PopupMenu popup = new PopupMenu(VirtualGymManageTrainPlanAtivity.this, vh.imageViewOptions);
                            popup.getMenuInflater().inflate(R.menu.options_plan_menu, popup.getMenu());
                            popup.getMenu().findItem(R.id.itemEdit).setVisible(!item.tag.equals("groupclasses"));
                            popup.getMenu().findItem(R.id.itemChangeExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemRepExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemAddEq).setVisible(!item.tag.equals("groupclasses")  && !item.tag.equals("exerciseEq") && item.idConjunto ==null);
                            popup.getMenu().findItem(R.id.itemObs).setVisible(!item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemDelete).setTitle(item.tag.equals("groupclasses")?getString(R.string.label_delete_gc):getString(R.string.label_delete_exe));
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if (menuItem.getItemId() == R.id.itemDelete) {
                                        deleteRow(item);
                                    } else if (menuItem.getItemId() == R.id.itemEdit) {
                                        // Editing stores the item so the request 40000 result
                                        // lands on it.
                                        itemToEdit = item;
                                        editExercise(item);
                                    } else if (menuItem.getItemId() == R.id.itemObs) {

                                        showTextDialogNotes(item);

                                    } else if (menuItem.getItemId() == R.id.itemChangeExe) {
                                        // Exchange clears the add target, which onActivityResult
                                        // would otherwise take first, and opens the picker in
                                        // single selection with the exercise's category and id.
                                        itemToEdit = null;
                                        itemToChange = item;

                                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        addExerciseActivity.putExtra("hideSets", true);
                                        addExerciseActivity.putExtra("hideGC", true);
                                        addExerciseActivity.putExtra("idMainCategory", item.idMainCategory);
                                        addExerciseActivity.putExtra("fk_idExercicios", item.id);
                                        addExerciseActivity.putExtra("singleSelection", true);
                                        startActivityForResult(addExerciseActivity, 30000);
                                    } else if (menuItem.getItemId() == R.id.itemAddEq) {
                                        // Adding alternatives clears both other targets, since
                                        // onActivityResult checks them before this one.
                                        itemToEdit = null;
                                        itemToChange = null;
                                        itemToAddAlternatives = item;

                                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        addExerciseActivity.putExtra("hideSets", true);
                                        addExerciseActivity.putExtra("hideGC", true);
                                        addExerciseActivity.putExtra("idMainCategory", item.idMainCategory);
                                        addExerciseActivity.putExtra("fk_idExercicios", item.id);
                                        startActivityForResult(addExerciseActivity, 30000);
                                    } else if (menuItem.getItemId() == R.id.itemRepExe) {
                                        // The copy gets a new temporary elementId so its
                                        // alternatives' pais entries do not point at the original;
                                        // it is appended at the end of the original's container.
                                        Item replicate = item.clone();
                                        replicate.elementId = lastAddedId--;
                                        if (getArrayOfItem(item) != null) {
                                            getArrayOfItem(item).add(replicate);
                                        }
                                        VirtualGymManageTrainPlanAtivity.this.setAdapter();

                                    }
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    });
                } else {
                    // Set and phase rows open the same add menu as ghosts, with options for their
                    // own contents.
                    vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            VirtualGymManageTrainPlanAtivity.this.exercisePopup(item, position);
                        }
                    });
                }
            }

            return view;
        }
        /**
         * Opens the prescription values screen for one item and stores it as itemToEdit. An
         * alternative is sent an empty value list, other items their own children; the screen also
         * gets notes, category, materials and the exercise id.
         */
        private void editExercise(Item item) {
            itemToEdit = item;
            Intent exercisesValuesIntent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
            exercisesValuesIntent.putExtra("hideFase",true);
            exercisesValuesIntent.putExtra("observacoes",item.observacoes);

            if(item.tag.equals("exerciseEq")) {
                exercisesValuesIntent.putExtra("prescriptionParameters", new ArrayList<Item>());
            } else {
                exercisesValuesIntent.putExtra("prescriptionParameters", item.subItems);
            }

            exercisesValuesIntent.putExtra("idMainCategory", item.idMainCategory);
            exercisesValuesIntent.putExtra("materials", item.materials);
            exercisesValuesIntent.putExtra("id", item.id);
            startActivityForResult(exercisesValuesIntent, 40000);
        }
        /**
         * Records the touch point on the row and returns false so clicks and long presses are
         * still handled.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewHolder vh = (ViewHolder) v.getTag();
            vh.lastTouchedX = event.getX();
            vh.lastTouchedY = event.getY();
            return false;
        }
        /**
         * Edits an item's notes in a dialog, starting empty when they are null, empty or the text
         * "null". Saving redraws the rows without setAdapter, so a notes change does not set
         * exitDialogFlag.
         */
        public void showTextDialogNotes(final Item item) {

            final EditText taskEditText = new EditText(getApplicationContext());
            taskEditText.setTextColor(Color.WHITE);
            if (item.observacoes != null && item.observacoes.length() != 0 && !item.observacoes.equals("null")) {
                taskEditText.setText(item.observacoes);
            } else {
                taskEditText.setText("");
            }
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this)
                    .setTitle(R.string.edit_obs)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            item.observacoes = taskEditText.getText().toString();
                            CustomAdapter.this.notifyDataSetChanged();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);
                        }
                    })
                    .setNegativeButton(R.string.cancel_string, null)
                    .create();
            dialog.show();
        }
    }

    // Holds a row's child views, looked up once per inflated row, and the last point touched on
    // it, which the drag shadow uses.
    public static class ViewHolder {
        CheckBox checkboxExercise;
        View separator1,separator2;
        TextView textViewNome;
        TextView textViewInfo, textViewObs;
        ImageButton imageViewDeleteExercise,imageViewEditExercise;
        public ImageView itemImageViewExercise;
        ImageButton imageViewNotas;
        ImageButton imageViewColapse;
        ImageButton imageViewAddElement;
        ImageButton imageViewOptions;
        LinearLayout linearLayoutRetracted,linearLayoutExpandaded;
        public Item item;
        public float lastTouchedX;
        public float lastTouchedY;
        public void setItem(Item item) {
            this.item = item;
        }
        public ViewHolder(View v) {

            checkboxExercise = v.findViewById(R.id.checkboxExercise);

            separator1 = v.findViewById(R.id.separator1);
            separator2 = v.findViewById(R.id.separator2);
            textViewNome =v.findViewById(R.id.textViewNome);
            textViewInfo =v.findViewById(R.id.textViewInfo);
            textViewObs =v.findViewById(R.id.textViewObs);
            imageViewDeleteExercise =v.findViewById(R.id.imageViewDeleteExercise);
            imageViewEditExercise =v.findViewById(R.id.imageViewEditExercise);
            itemImageViewExercise =v.findViewById(R.id.itemImageViewExercise);
            imageViewNotas =v.findViewById(R.id.imageViewNotas);
            imageViewColapse =v.findViewById(R.id.imageViewColapse);
            imageViewAddElement =v.findViewById(R.id.imageViewAddElement);
            imageViewOptions =v.findViewById(R.id.imageViewOptions);
            linearLayoutRetracted =v.findViewById(R.id.linearLayoutRetracted);
            linearLayoutExpandaded =v.findViewById(R.id.linearLayoutExpandaded);

        }
    }
    // Hides the soft keyboard from the focused view; with no focused view the call throws and the
    // exception is only printed.
    private void hideKeyboard(){

        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            assert inputManager != null;
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    // Builds the add menu for a ghost, set or phase row. The option list narrows by context, each
    // later check replacing the earlier one: everything at top level, no new phase inside a phase,
    // only exercises and group classes inside a set, and phase and set rows adding their own edit
    // and remove entries. Because the lists differ, the choice is matched by its text rather than
    // its index.
    private void exercisePopup(final Item item, int position) {
        String[] options;
        options = new String[]{
                getString(R.string.create_fase),
                getString(R.string.add_exercise),
                getString(R.string.add_gc_label),
                getString(R.string.add_set),
                getString(R.string.create_set)

        };
        if(item.idFase !=null){
            options = new String[]{
                    getString(R.string.add_exercise),
                    getString(R.string.add_gc_label),
                    getString(R.string.add_set),
                    getString(R.string.create_set)
            };
        }
        if(item.idConjunto !=null){
            options = new String[]{
                    getString(R.string.add_exercise),
                    getString(R.string.add_gc_label)

            };
        }
        if(item.tag.equals("fase")){
            options = new String[]{
                    getString(R.string.add_exercise),
                    getString(R.string.add_gc_label),
                    getString(R.string.add_set),
                    getString(R.string.create_set),

                    getString(R.string.edit_fase_label),
                    getString(R.string.remove_fase_label),
            };
        }

        if(item.tag.equals("set")){
            options = new String[]{
                    getString(R.string.add_exercise),
                    getString(R.string.add_gc_label),
                    getString(R.string.edit_set_label),
                    getString(R.string.remove_set),
            };
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
        final String[] finalOptions = options;
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
            .setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The add target is the clicked item, but a phase or set row is replaced by a
                    // ghost carrying its ids so additions go inside it. Adding an exercise on set
                    // S inside phase P makes ghost(P,S), and onActivityResult then appends the
                    // pick to S's members with both ids set.
                    itemToEdit = item;

                    if(item.tag.equals("fase")) {
                        Item ghost = new Item(0, 0,  getString(R.string.add_element_label), "ghost");
                        ghost.idFase = item.id;
                        itemToEdit = ghost;
                    }
                    if(item.tag.equals("set")) {
                        Item ghost = new Item(0, 0,  getString(R.string.add_element_label), "ghost");
                        ghost.idFase = item.idFase;
                        ghost.idConjunto = item.id;
                        itemToEdit = ghost;
                    }
                    String option = finalOptions[which];

                    // A phase is added at the top level, so the target is cleared.
                    if (option.equals(getString(R.string.create_fase))) {
                        itemToEdit = null;
                        dialogCreateFase();
                    } else if (option.equals(getString(R.string.add_exercise))) {
                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                        // Sets are hidden from the picker when adding into a set, matching
                        // changePostition, which refuses a set dropped into a set.
                        addExerciseActivity.putExtra("hideSets", item.idConjunto != null || item.tag.equals("set"));
                        startActivityForResult(addExerciseActivity, 30000);
                    } else if (option.equals(getString(R.string.add_gc_label))) {
                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                        addExerciseActivity.putExtra("hideSets", item.idConjunto != null  || item.tag.equals("set"));
                        addExerciseActivity.putExtra("openGC", true);
                        startActivityForResult(addExerciseActivity, 30000);
                    } else if (option.equals(getString(R.string.add_set))) {
                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                        addExerciseActivity.putExtra("openSet", true);
                        startActivityForResult(addExerciseActivity, 30000);

                    } else if (option.equals(getString(R.string.edit_fase_label))) {
                        // Editing a phase needs the phase itself, not the ghost, as the target so
                        // the type 4 result renames it.
                        itemToEdit = item;
                        ArrayList<String> namestoValidate = new ArrayList<>();
                        if (exercises.get(indexTiposPlanos) != null) {
                            for (Item otherItem : exercises.get(indexTiposPlanos)) {
                                if (otherItem.tag.equals("fase")) {
                                    namestoValidate.add(otherItem.desc);
                                }
                            }
                        }
                        Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                        generalInfoIntent.putExtra("type", 4);
                        generalInfoIntent.putExtra("name", item.desc);
                        generalInfoIntent.putExtra("objectives", item.objetives);
                        generalInfoIntent.putExtra("parameters", item.parameters);
                        generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                        startActivityForResult(generalInfoIntent, 10000);

                    } else if (option.equals(getString(R.string.remove_fase_label))||option.equals(getString(R.string.remove_set))) {
                        // Removing a phase or set takes its contents with it.
                        itemToEdit = null;
                        deleteRow(item);
                    } else  if(option.equals(getString(R.string.create_set))){
                        // The new set is placed by the request 10000 result from the target's ids,
                        // so on a phase row it goes into that phase.
                        ArrayList<String> namestoValidate = new ArrayList<>();
                        Intent generalInfoIntent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                        generalInfoIntent.putExtra("type", 8);

                        generalInfoIntent.putExtra("name", "");

                        generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                        generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                        generalInfoIntent.putExtra("exercises", new ArrayList<Item>());
                        generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                        startActivityForResult(generalInfoIntent, 10000);
                    } else if (option.equals(getString(R.string.edit_set_label))) {
                        // The set row itself becomes the target so the type 7 result edits it in
                        // place.
                        itemToEdit = item;
                        ArrayList<String> namestoValidate = new ArrayList<>();
                        Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                        generalInfoIntent.putExtra("type", 7);
                        generalInfoIntent.putExtra("name", item.desc);
                        generalInfoIntent.putExtra("objectives", item.objetives);
                        generalInfoIntent.putExtra("parameters", item.parameters);

                        generalInfoIntent.putExtra("exercises", item.subItems);

                        generalInfoIntent.putExtra("nRondas", item.nRondas);
                        generalInfoIntent.putExtra("durRondas", item.durRondas);
                        generalInfoIntent.putExtra("intRondas", item.intRondas);
                        generalInfoIntent.putExtra("notasCliente", item.observacoes);

                        generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                        startActivityForResult(generalInfoIntent, 10000);

                    }
                }
            });
        builder.create().show();
    }
    // Removes the item from whichever list of the shown alternative holds it, with anything nested
    // under it, and rebuilds the rows.
    public void deleteRow(Item item) {
        if(getArrayOfItem(item)!=null){
            getArrayOfItem(item).remove(item);
        }
        setAdapter();
    }
    // Offers the configured phase names not already used in this alternative, compared
    // case-insensitively, plus a last entry to create a named one; when only that entry remains,
    // the general info screen opens at once as type 5.
    private void dialogCreateFase() {
        ArrayList<String> namestoValidate = new ArrayList<>();
        if(exercises.get(indexTiposPlanos)!=null) {
            for (Item item : exercises.get(indexTiposPlanos)) {
                if(item.tag.equals("fase")) {
                    namestoValidate.add(item.desc.toUpperCase());
                }
            }
        }
        ArrayList<String> tiposPlanosAux = new ArrayList<>();
        for (Item alt : trainingPlanConfigSingleton.defaultPlanPhases) {
            if (!namestoValidate.contains(alt.desc.toUpperCase())) {
                tiposPlanosAux.add(alt.desc);
            }
        }
        tiposPlanosAux.add(getString(R.string.create_fase_label));

        if(tiposPlanosAux.size() ==1) {

            Intent generalInfoIntent = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            generalInfoIntent.putExtra("type", 5);
            generalInfoIntent.putExtra("name", "");

            generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
            generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
            generalInfoIntent.putExtra("namestoValidate", namestoValidate);
            startActivityForResult(generalInfoIntent, 10000);
        }else  {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
            builder.setTitle(R.string.add_fase_label_title)
                    .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == tiposPlanosAux.size() - 1) {
                                Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                generalInfoIntent.putExtra("type", 5);
                                generalInfoIntent.putExtra("name", "");

                                generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                                generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                                generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                                startActivityForResult(generalInfoIntent, 10000);

                            } else {
                                addFase(tiposPlanosAux.get(which), new ArrayList<Integer>(), new ArrayList<Integer>());
                            }
                        }
                    });

            builder.create().show();
        }

    }
    private void addFase(String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addFase(null,name, objetives, parameters);
    }
    // Appends a phase with an empty child list to the shown alternative, creating the
    // alternative's list if it has none; a missing id becomes the next negative one.
    private void addFase(Integer id,String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        Integer itemId = id == null ? lastAddedId--: id;

        Item fase = new Item(0,itemId,name,"fase");
        fase.objetives = objetives;
        fase.parameters = parameters;
        fase.subItems = new ArrayList<>();
        if(exercises.get(indexTiposPlanos)==null){
            exercises.put(indexTiposPlanos,new ArrayList<Item>());
        }
        exercises.get(indexTiposPlanos).add(fase);
        setAdapter();
    }
    // Finds the list that directly holds an item in the shown alternative, searching the top
    // level, then every top-level item's children, then the children of phase members. The first
    // list found is returned, or null when the item is not in this alternative.
    private ArrayList<Item> getArrayOfItem(Item item){
        ArrayList<Item> array =  null;
        if (exercises.get(indexTiposPlanos).contains(item)) {
            array = exercises.get(indexTiposPlanos);
        }
        if (array == null) {
            for (Item aux : exercises.get(indexTiposPlanos)) {
                if (aux.subItems != null && aux.subItems.contains(item)) {
                    array= aux.subItems;
                    break;
                }
            }
        }
        if (array == null) {
            for (Item aux : exercises.get(indexTiposPlanos)) {
                if (aux.tag.equals("fase") && aux.subItems != null) {
                    for (Item faseItem: aux.subItems) {
                        if (faseItem.subItems != null && faseItem.subItems.contains(item)) {
                            array= faseItem.subItems;
                            break;
                        }
                    }
                }
            }
        }
        return array;
    }
    // Moves an item before the row it was dropped on. A phase cannot go into a phase or a set and
    // a set cannot go into a set; those drops show a message and change nothing. Otherwise the
    // item leaves its list, takes the target's phase and set ids, and is inserted before the
    // target.
    private void changePostition(Item itemToMove, Item lastItem) {

        if (!itemToMove.equals(lastItem)) {
            if (itemToMove.tag.equals("fase") && lastItem.idFase != null) {
                Toast.makeText(this,R.string.message_frag_1,Toast.LENGTH_LONG).show();

            } else if (itemToMove.tag.equals("fase") && lastItem.idConjunto != null) {
                Toast.makeText(this,R.string.message_frag_2,Toast.LENGTH_LONG).show();

            } else if (itemToMove.tag.equals("set") && lastItem.idConjunto != null) {
                Toast.makeText(this,R.string.message_frag_3,Toast.LENGTH_LONG).show();

            } else {
                ArrayList<Item> arrayOriginal = getArrayOfItem(itemToMove);
                ArrayList<Item> arrayDestino = getArrayOfItem(lastItem);

                // Ghost rows are not stored in the tree, so when no list holds the target its list
                // comes from its ids: the top level, the set with that id, or the phase with that
                // id among the shown rows.
                if(lastItem.tag.equals("ghost") && arrayDestino==null){
                    if (lastItem.idFase == null && lastItem.idConjunto == null) {
                        arrayDestino = exercises.get(indexTiposPlanos);
                    } else if (lastItem.idConjunto != null) {
                        for (Item set : adapter.items) {
                            if (set.tag.equals("set") && set.id.equals(lastItem.idConjunto)) {
                                if(set.subItems==null) {
                                    set.subItems = new ArrayList<>();
                                }
                                arrayDestino = set.subItems;
                            }
                        }
                    } else if (lastItem.idFase != null) {
                        for (Item fase : adapter.items) {
                            if (fase.tag.equals("fase") && fase.id.equals(lastItem.idFase)) {
                                if(fase.subItems==null) {
                                    fase.subItems = new ArrayList<>();
                                }
                                arrayDestino = fase.subItems;
                            }
                        }
                    }
                }


                if( arrayOriginal!=null && arrayDestino!=null){

                    // A moved set's members follow it into the new phase.
                    itemToMove.idFase = lastItem.idFase;
                    itemToMove.idConjunto = lastItem.idConjunto;
                    if(itemToMove.tag.equals("set") && itemToMove.subItems!=null){
                        for(Item setItem :itemToMove.subItems){
                            setItem.idFase = lastItem.idFase;
                        }
                    }
                    // When both lists are the same, the target's index is read again after
                    // removal. In [X, Y, Z], dropping X on Z gives index 2, removal leaves [Y, Z],
                    // Z is now at 1 and the result is [Y, X, Z]; dropping Z on X gives [Z, X, Y].
                    // A ghost target has index -1, add throws, and the item is appended at the end
                    // instead.
                    Integer positionToInsert = arrayDestino.indexOf(lastItem);
                        int positionOriginal = arrayOriginal.indexOf(itemToMove);
                        if( arrayOriginal.equals(arrayDestino)&& positionToInsert == positionOriginal) {

                        } else {
                            arrayOriginal.remove(itemToMove);
                            if( arrayOriginal.equals(arrayDestino)) {
                                positionToInsert = arrayDestino.indexOf(lastItem);
                            }
                            try {
                                arrayDestino.add(positionToInsert, itemToMove);

                            } catch (Exception e) {
                                arrayDestino.add(itemToMove);
                            }
                            setAdapter();
                        }
                }
            }
        }
    }
    // A token result of 1 only clears requestToReload. Any other result drops the cached plan list
    // and the stored password and opens the login screen, clearing the activities above it, before
    // finishing this one.
    @Override
    public void onTokenChange(Integer res) {

        if(res == 1){
            if(requestToReload!=null) {
            }
            requestToReload = null;
        } else {
            //remover lista de planos
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            //remove pass
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager",MODE_PRIVATE);
            prefs.edit().remove("password").apply();
            //mandar para login
            Intent loginScreen = new Intent(getApplicationContext(),VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
}
