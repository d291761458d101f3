/*
 * Lets a staff user edit one weekly occurrence of a group class across three tabs: class data
 * (instructor, start time, duration, capacities, studio), the member profiles attached to the
 * class, and live-stream links. onCreate binds the views, reads the class id and date from the
 * intent extras, and calls getGroupClassesWeeklyCalendar. That method posts to the server and
 * fills the shared fields from the single returned row and the lookup lists; the three
 * config*Layout methods then read those fields. Each tab has its own save button posting to its
 * own endpoint, and a successful save clears that tab's dirty flag and reloads everything. On back
 * navigation with unsaved edits, exitDialog can trigger each dirty tab's save, and
 * fromGoBackButton counts those saves so the activity finishes when the count reaches zero.
 */
package com.syrevan.BliveFitness;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.BliveFitness.library.Constants;
import com.syrevan.BliveFitness.library.ListaPlanoTreino;
import com.syrevan.BliveFitness.library.RestClient;
import com.syrevan.BliveFitness.library.tokenObserver.Subject;
import com.syrevan.BliveFitness.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state sits in fields that the anonymous listeners and the inner adapter read and write
 * directly. A reload reassigns the lists, and listeners reach them through the outer instance, so
 * the new lists are the ones they see.
 */
public class VirtualGymEditGroupClassConfiguration extends AppCompatActivity implements
        TokenObserver {

    private Integer requestToReload = null;

    private Subject mAccessTokenUtilities;

    /**
     * Private preference file that supplies the access token, the current gym key, the employee
     * number and role that go into requests.
     */
    SharedPreferences prefs;

    /**
     * One dialog shared by the load and all three saves; every response path of each request
     * dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Class id taken from the intent extras. It is sent in the load request, in the profile save
     * and in the create branches of both class-data saves. It stays "" when the intent has no
     * extras.
     */
    String idFuncionariosAtividadesGrupo = "";
    /**
     * Date in "yyyy-MM-dd" form from the intent extras. If it does not parse,
     * getGroupClassesWeeklyCalendar returns without sending a request.
     */
    String data_atividade = "";

    Button buttonClassData;
    LinearLayout relativeLayoutClassData;

    Button buttonProf, buttonStudio, buttonSaveClassData;

    TextView editTextHora;
    EditText editTextDuracao, editTextLotacaoMobile, editTextLotacaoTotal, editTextLotacaoLive, editTextLotacaoObjectivo;

    Button buttonProfileData;
    RelativeLayout relativeLayoutProfileData;
    Button buttonAgregadorProfile;
    RecyclerView recyclerViewProfiles;
    Button buttonSaveProfileData;

    Button buttonLiveData;
    RelativeLayout relativeLayoutLiveData;
    RecyclerView recyclerViewLive;
    Button buttonPlatform;
    Button buttonSaveLiveData;

    EditText editTextLink;
    ImageView imageViewAddLink;
    EditText editTextNewPlat;

    /**
     * Raw values copied from the single server row. dataInicio and dataFim use the
     * dateFormatDataBase pattern and are parsed into startDate and endDate by
     * configClassDataLayout.
     */
    String dataInicio;
    String dataFim;
    int duracao;
    String perfis;
    int lotacaoMobile;
    int lotacaoTotal;
    int lotacaoLive;
    int lotacaoObjectivo;
    /**
     * Positions in studios and employees of the selected studio and instructor. The load sets them
     * by matching ids from the row; the pickers change them. When no entry matches, the previous
     * value is kept (0 at first).
     */
    int indexStudio;
    int indexFunc;
    int fk_idAtividadeGrupo;
    /**
     * A value above 0 makes both save buttons refer to an existing weekly row by this id;
     * otherwise they send the full class data instead.
     */
    int idFuncionariosAtividadesGrupoSemana;

    /**
     * The lists are rebuilt from the response on every load. Item fields mean different things per
     * list (see Item).
     */
    ArrayList<Item> employees;
    ArrayList<Item> studios;
    ArrayList<Item> agregadores;
    ArrayList<Item> platforms;
    ArrayList<Item> profiles;
    ArrayList<Item> lives;

    /**
     * -1 means no save-and-exit is pending. Pressing Yes in exitDialog sets it to the number of
     * saves started, and each successful save decrements it and finishes at 0. Example: data and
     * live tabs dirty gives 2; the first success leaves 1, the second reaches 0 and finishes. A
     * failed save leaves the count above 0, so the activity stays open.
     */
    int fromGoBackButton = -1;

    /**
     * These indexes are not reset by a reload, so the chosen aggregator and platform stay selected
     * after a save refreshes the lists.
     */
    int indexAgregadores = 0;
    int indexPlatform = 0;

    /**
     * One dirty flag per tab. If any is true, back and up navigation open exitDialog instead of
     * finishing.
     */
    boolean hasDataChanges = false;
    boolean hasProfileChanges = false;
    boolean hasLiveChanges = false;

    /**
     * Parsed from the row's start and end. The time picker replaces startDate, and the saves
     * compute the end from startDate plus the duration field.
     */
    Date startDate = null;
    Date endDate = null;

    /**
     * Used both to parse the server's start and end values and to format the times sent in the
     * save payloads.
     */
    SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH:mm");

    /**
     * Must run after setContentView and before the load, because the load callbacks and config
     * methods use every view bound here.
     */
    private void importarAssets() {
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        progressDialog = new ProgressDialog(this);

        buttonClassData = findViewById(R.id.buttonClassData);
        relativeLayoutClassData = findViewById(R.id.relativeLayoutClassData);
        buttonProf = findViewById(R.id.buttonProf);
        editTextHora = findViewById(R.id.editTextHora);
        editTextDuracao = findViewById(R.id.editTextDuracao);
        editTextLotacaoMobile = findViewById(R.id.editTextLotacaoMobile);
        editTextLotacaoTotal = findViewById(R.id.editTextLotacaoTotal);
        editTextLotacaoLive = findViewById(R.id.editTextLotacaoLive);
        editTextLotacaoObjectivo = findViewById(R.id.editTextLotacaoObjectivo);
        buttonStudio = findViewById(R.id.buttonStudio);
        buttonSaveClassData = findViewById(R.id.buttonSaveClassData);

        buttonProfileData = findViewById(R.id.buttonProfileData);
        relativeLayoutProfileData = findViewById(R.id.relativeLayoutProfileData);
        buttonAgregadorProfile = findViewById(R.id.buttonAgregadorProfile);
        recyclerViewProfiles = findViewById(R.id.recyclerViewProfiles);
        buttonSaveProfileData = findViewById(R.id.buttonSaveProfileData);

        buttonLiveData = findViewById(R.id.buttonLiveData);
        relativeLayoutLiveData = findViewById(R.id.relativeLayoutLiveData);
        recyclerViewLive = findViewById(R.id.recyclerViewLive);
        buttonPlatform = findViewById(R.id.buttonPlatform);
        buttonSaveLiveData = findViewById(R.id.buttonSaveLiveData);
        editTextLink = findViewById(R.id.editTextLink);
        imageViewAddLink = findViewById(R.id.imageViewAddLink);
        editTextNewPlat = findViewById(R.id.editTextNewPlat);

        // Each tab button shows its own layout, hides the other two, and colours itself with
        // gymColor and the others with blackColor.
        buttonClassData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeLayoutClassData.setVisibility(View.VISIBLE);
                relativeLayoutProfileData.setVisibility(View.GONE);
                relativeLayoutLiveData.setVisibility(View.GONE);

                buttonClassData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gymColor, null));
                buttonProfileData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
                buttonLiveData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
            }
        });

        buttonProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeLayoutClassData.setVisibility(View.GONE);
                relativeLayoutProfileData.setVisibility(View.VISIBLE);
                relativeLayoutLiveData.setVisibility(View.GONE);

                buttonClassData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
                buttonProfileData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gymColor, null));
                buttonLiveData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
            }
        });

        buttonLiveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeLayoutClassData.setVisibility(View.GONE);
                relativeLayoutProfileData.setVisibility(View.GONE);
                relativeLayoutLiveData.setVisibility(View.VISIBLE);

                buttonClassData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
                buttonProfileData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blackColor, null));
                buttonLiveData.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.gymColor, null));
            }
        });

        // performClick runs the listener at once, so the class-data tab is the one shown and
        // highlighted when the screen opens.
        buttonClassData.performClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_group_class);

        // The screen-size bucket is masked out of screenLayout. Sizes LARGE and above are forced
        // to landscape, and smaller ones to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Views must be bound before the load, whose first step shows progressDialog.
        importarAssets();

        // Without extras, both strings stay "", the date fails to parse, and no load request is
        // made.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            idFuncionariosAtividadesGrupo = b.getString("idFuncionariosAtividadesGrupo");
            data_atividade = b.getString("data_atividade");
        }

        // The JSONException can come only from building the request object; response errors are
        // handled inside the callbacks.
        try {
            getGroupClassesWeeklyCalendar();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shows the up arrow, which onOptionsItemSelected treats the same as the back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.virtualGymgymreservationsblockdetails_4);

    }

    /**
     * The home/up item follows the same rule as onBackPressed: finish when no tab is dirty,
     * otherwise ask through exitDialog. All other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            if (!hasDataChanges && !hasProfileChanges && !hasLiveChanges) {
                finish();
            }
            else {
                exitDialog();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * super is not called, so leaving is decided only here: finish directly, or show exitDialog
     * when a tab has unsaved edits.
     */
    @Override
    public void onBackPressed() {
        if (!hasDataChanges && !hasProfileChanges && !hasLiveChanges) {
            finish();
        }
        else {
            exitDialog();
        }
    }

    /**
     * Asks whether to save before leaving. Yes starts the save of each dirty tab, No discards
     * edits and finishes, and Cancel stays on the screen.
     */
    public void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.exitdialog_1);
        builder.setMessage(R.string.exitdialog_2);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The count restarts at 0 and is raised once per save started. It is raised after
                // performClick, but the response handlers run later on the main thread, so every
                // increment lands before any decrement.
                fromGoBackButton = 0;
                if (hasDataChanges) {
                    buttonSaveClassData.performClick();
                    fromGoBackButton++;
                }
                if (hasProfileChanges) {
                    buttonSaveProfileData.performClick();
                    fromGoBackButton++;
                }
                if (hasLiveChanges) {
                    buttonSaveLiveData.performClick();
                    fromGoBackButton++;
                }
            }
        });

        // Leaves at once; unsaved edits in every tab are dropped.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        // Restoring -1 means a save the user makes later will not finish the activity.
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                fromGoBackButton = -1;
                dialog.dismiss();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Loads the class occurrence and all the lists the three tabs need, then builds the tabs. The
     * request names the Monday of the class's week plus the class id. The response must hold
     * exactly one class row; the other arrays are optional and become empty lists when absent. The
     * three saves call this again after success to refresh the screen.
     */
    private void getGroupClassesWeeklyCalendar() throws JSONException {

        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();

        // The class date is moved to the Monday of its week. With Monday as the first day, a
        // Wednesday moves back two days, and a Sunday moves back six days because it is the last
        // day of that week.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);

        try {
            cal.setTime(dateFormat.parse(data_atividade));
        } catch (ParseException e1) {
            // A date that fails to parse returns with no request sent.
            return;
        }
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        JSONObject jsonInput = new JSONObject();
        jsonInput.put("dataInicio", dateFormat.format(cal.getTime()));
        // Two-level lookup: the value stored under "ginasioActual" is itself the key whose value
        // is the gym id.
        jsonInput.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        jsonInput.put("numFuncionario", prefs.getString("numFuncionario", ""));
        jsonInput.put("role", prefs.getString("cod_cargo", ""));
        jsonInput.put("idFuncionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
        jsonInput.put("isMobile", 1);

        // The body is sent as UTF-8 JSON text.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // This local shadows the prefs field but opens the same preference file. When no token is
        // stored, the literal "accessToken" becomes the current token.
        SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        // The post is asynchronous. onSuccess or onFailure runs later, after this method has
        // returned.
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                "apiGroupClassesCalendar.php?method=getGroupClassesWeeklyCalendar", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // If decoding fails, the string stays "", the JSON parse below throws, and
                        // the catch shows the no-communication alert.
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // The success flag comes as a string and is parsed to int. A missing
                            // key or a non-numeric value goes to the catch block.
                            int res = Integer.parseInt(jsonResponse.getString("successGetGroupClassesWeeklyCalendar"));

                            if (res == 1) {
                                // Only a single matching class row is accepted. Zero or several
                                // rows close the progress dialog and leave the layouts
                                // unconfigured.
                                if (!jsonResponse.has("getGroupClassesWeeklyCalendar")
                                        || jsonResponse.getJSONArray("getGroupClassesWeeklyCalendar").length() != 1) {
                                    progressDialog.dismiss();
                                    return;
                                }

                                JSONObject row = jsonResponse.getJSONArray("getGroupClassesWeeklyCalendar").getJSONObject(0);
                                // The instructor id in the row, used below to find indexFunc in
                                // the employee list.
                                int numFuncionario = row.getInt("numFuncionario");
                                dataInicio = row.getString("start");
                                dataFim = row.getString("end");
                                perfis = row.getString("perfis");
                                lotacaoMobile = row.getInt("lotacaoPreReservas");
                                lotacaoTotal = row.getInt("lotacaoTotal");
                                lotacaoLive = row.getInt("lotacaoTotalOnline");
                                lotacaoObjectivo = row.getInt("lotacaoObjetivo");
                                fk_idAtividadeGrupo = row.getInt("fk_idAtividadeGrupo");
                                idFuncionariosAtividadesGrupoSemana = row.getInt("idFuncionariosAtividadesGrupoSemana");
                                // The studio id in the row, used below to find indexStudio in the
                                // studio list.
                                int idLocalAtividades = row.getInt("fk_idLocal");

                                // lives starts empty on each load; a row without liveStreams has
                                // no streams.
                                lives = new ArrayList<>();
                                if (row.has("liveStreams")) {

                                    JSONArray liveStreams = new JSONArray();
                                    if (row.has("liveStreams")) {
                                        liveStreams = row.getJSONArray("liveStreams");
                                    }

                                    for (int i = 0; i < liveStreams.length(); i++) {
                                        JSONObject liveStream = liveStreams.getJSONObject(i);

                                        // Loaded links use the four-argument Item: id is the
                                        // relation id, descricao the link, group the platform id,
                                        // and selected true. A non-zero group makes the save send
                                        // the platform id, not a name.
                                        lives.add(new Item(liveStream.getInt("idRelacaoFuncionariosAtividadesGrupoPlataformaStream"), liveStream.getString("link"), liveStream.getInt("fk_idPlataformasStream"), true));
                                    }
                                }

                                employees = new ArrayList<>();

                                JSONArray getWeekEmployeesList = new JSONArray();
                                if (jsonResponse.has("getWeekEmployeesList")) {
                                    getWeekEmployeesList = jsonResponse.getJSONArray("getWeekEmployeesList");
                                }

                                // When several employees share the id, the last match wins. When
                                // none match, indexFunc keeps its earlier value.
                                for (int i = 0; i < getWeekEmployeesList.length(); i++) {
                                    JSONObject employee = getWeekEmployeesList.getJSONObject(i);

                                    employees.add(new Item(employee.getInt("numFuncionario"), employee.getString("nickname")));

                                    if (employee.getInt("numFuncionario") == numFuncionario) {
                                        indexFunc = i;
                                    }
                                }

                                studios = new ArrayList<>();

                                JSONArray estudios = new JSONArray();
                                if (jsonResponse.has("estudios")) {
                                    estudios = jsonResponse.getJSONArray("estudios");
                                }

                                // Matching follows the same rule as for employees: the last match
                                // wins, and with no match indexStudio keeps its earlier value.
                                for (int i = 0; i < estudios.length(); i++) {
                                    JSONObject studio = estudios.getJSONObject(i);

                                    studios.add(new Item(studio.getInt("idLocalAtividades"), studio.getString("descricao")));

                                    if (studio.getInt("idLocalAtividades") == idLocalAtividades) {
                                        indexStudio = i;
                                    }
                                }

                                agregadores = new ArrayList<>();

                                JSONArray getAggregators = new JSONArray();
                                if (jsonResponse.has("getAggregators")) {
                                    getAggregators = jsonResponse.getJSONArray("getAggregators");
                                }

                                // No index is searched here. The aggregator index is kept from
                                // earlier user choice or is 0.
                                for (int i = 0; i < getAggregators.length(); i++) {
                                    JSONObject aggregator = getAggregators.getJSONObject(i);

                                    agregadores.add(new Item(aggregator.getInt("idAgrupadorPerfis"), aggregator.getString("descricao")));
                                }

                                platforms = new ArrayList<>();

                                JSONArray getStreamingPlatforms = new JSONArray();
                                if (jsonResponse.has("getStreamingPlatforms")) {
                                    getStreamingPlatforms = jsonResponse.getJSONArray("getStreamingPlatforms");
                                }

                                // The order of platforms matches the strings offered in the
                                // platform picker, so the picker's index points straight into this
                                // list.
                                for (int i = 0; i < getStreamingPlatforms.length(); i++) {
                                    JSONObject platform = getStreamingPlatforms.getJSONObject(i);

                                    platforms.add(new Item(platform.getInt("idPlataformasStream"), platform.getString("descricao")));
                                }

                                // Extra entry that lets the user type in a platform name
                                platforms.add(new Item(1000000, getString(R.string.outro_label)));

                                // perfis is a comma-separated list of profile ids; for example
                                // "3,7" marks the profiles with idPerfis 3 and 7 as selected. A
                                // piece that is not a number throws inside the loop, and the empty
                                // catch ends the scan for that profile. Ids after the bad piece
                                // are then not matched.
                                String [] perfisAux = perfis.split(",");

                                profiles = new ArrayList<>();

                                JSONArray getAllGymProfiles = new JSONArray();
                                if (jsonResponse.has("getAllGymProfiles")) {
                                    getAllGymProfiles = jsonResponse.getJSONArray("getAllGymProfiles");
                                }

                                for (int i = 0; i < getAllGymProfiles.length(); i++) {
                                    JSONObject profile = getAllGymProfiles.getJSONObject(i);

                                    boolean selected = false;
                                    try {
                                        for (String s : perfisAux) {
                                            if (Integer.parseInt(s) == profile.getInt("idPerfis")) {
                                                selected = true;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    // group holds the profile's aggregator id, which
                                    // changeProfileAdapter uses to show only the profiles of the
                                    // chosen aggregator.
                                    profiles.add(new Item(profile.getInt("idPerfis"), profile.getString("descricao"), profile.getInt("fk_idAgrupadorPerfis"), selected));
                                }

                                // All three config methods read the lists just built.
                                // configClassDataLayout also resets hasDataChanges after filling
                                // its fields.
                                configClassDataLayout();
                                configProfileDataLayout();
                                configLiveDataLayout();
                            } else if (jsonResponse.has("title") && jsonResponse.has("message")) {
                                showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                            } else {
                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            }

                            // Reached only for non-success results and after full configuration.
                            // The early return above dismisses the dialog itself.
                            progressDialog.dismiss();


                        } catch (Exception ex) {
                            // Catches missing keys, wrong types and an undecodable body, and turns
                            // them into the no-communication alert.
                            ex.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismiss();
                        }
                    }

                    // Runs on network errors and non-success HTTP statuses.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Builds the live tab: the platform picker, the add-link button, the save button, and the list
     * of current links. It runs after each load, so each reload replaces its listeners with ones
     * built from the new lists.
     */
    private void configLiveDataLayout() {

        // The names are captured here for the picker, so the picker offers the platform list from
        // the latest load.
        ArrayList<String> platformsString = new ArrayList<>();

        for (Item item : platforms)  {
            platformsString.add(item.descricao);
        }

        buttonPlatform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A simple item list. The index chosen is stored in indexPlatform and shown on the
                // button. Choosing the entry whose id is 1000000 reveals editTextNewPlat; any
                // other choice hides it.
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("")
                        .setItems(platformsString.toArray(new CharSequence[platformsString.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                indexPlatform = which;
                                buttonPlatform.setText(platforms.get(indexPlatform).descricao);
                                if (platforms.get(indexPlatform).id == 1000000) {
                                    editTextNewPlat.setVisibility(View.VISIBLE);
                                }
                                else {
                                    editTextNewPlat.setVisibility(View.GONE);
                                }
                            }
                        });
                final android.app.AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }
        });

        // Restores the button text and the new-platform field's visibility from indexPlatform,
        // which survives reloads.
        buttonPlatform.setText(platforms.get(indexPlatform).descricao);
        if (platforms.get(indexPlatform).id == 1000000) {
            editTextNewPlat.setVisibility(View.VISIBLE);
        }
        else {
            editTextNewPlat.setVisibility(View.GONE);
        }

        // Checks are applied in this order. With the id-1000000 entry and an empty name, the
        // required-fields alert is shown. A typed name equal to any existing platform description,
        // including that entry's own label, is rejected with new_plat_error. An empty link also
        // shows the required-fields alert. Only then is the link added.
        imageViewAddLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (platforms.get(indexPlatform).id == 1000000 && editTextNewPlat.getText().length() == 0) {
                    showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
                }
                else {
                    if (platforms.get(indexPlatform).id == 1000000) {
                        for (Item item : platforms) {
                            if (item.descricao.equals(editTextNewPlat.getText().toString())) {
                                showAlertDialogMessage("", getString(R.string.new_plat_error));
                                return;
                            }
                        }
                    }

                    if (editTextLink.getText().length() == 0) {
                        showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
                    }
                    else {
                        if (platforms.get(indexPlatform).id == 1000000) {
                            // The three-argument Item leaves group at 0 and stores the typed
                            // platform name in descricaoGroup; the save sends this as
                            // nomePlataforma.
                            lives.add(new Item(0, editTextLink.getText().toString(), editTextNewPlat.getText().toString()));
                        }
                        else {
                            // id 0 and selected false mark a link added here, as opposed to one
                            // loaded from the server.
                            lives.add(new Item(0, editTextLink.getText().toString(), platforms.get(indexPlatform).id, false));
                        }
                        hasLiveChanges = true;
                        // A new adapter is built over lives so the added row appears.
                        configLiveAdapter();
                    }
                }
            }
        });

        // Sends the whole current lives list, both loaded and newly added links. A row deleted
        // from the list is therefore not in the request.
        buttonSaveLiveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonInput = new JSONArray();
                try {

                    JSONObject jsonObjectMain = new JSONObject();

                    // An existing weekly row is referenced by its id alone. Otherwise the full
                    // class data from the class tab goes under eventData, with its end time
                    // computed the same way as in the class-data save.
                    if (idFuncionariosAtividadesGrupoSemana > 0) {
                        jsonObjectMain.put("fk_idFuncionariosAtividadesGrupoSemana", idFuncionariosAtividadesGrupoSemana);
                    }
                    else {
                        JSONObject eventData = new JSONObject();

                        eventData.put("active", "1");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(startDate);
                        // An empty or non-numeric duration field asks for the required fields
                        // and sends nothing.
                        calendar.add(Calendar.MINUTE, Integer.parseInt(editTextDuracao.getText().toString()));
                        eventData.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                        eventData.put("dataInicio", dateFormatDataBase.format(startDate));
                        // Numeric ids are sent as strings, matching the other payloads in this
                        // class.
                        eventData.put("fk_idAtividadeGrupo", fk_idAtividadeGrupo + "");
                        eventData.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                        eventData.put("fk_idLocal", studios.get(indexStudio).id + "");
                        eventData.put("fk_id_funcionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
                        eventData.put("fk_numFuncionario", employees.get(indexFunc).id + "");
                        eventData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                        eventData.put("lotacaoObjetivo", editTextLotacaoObjectivo.getText().toString());
                        eventData.put("lotacaoPreReservas", editTextLotacaoMobile.getText().toString());
                        eventData.put("lotacaoTotal", editTextLotacaoTotal.getText().toString());
                        eventData.put("lotacaoTotalOnline", editTextLotacaoLive.getText().toString());

                        jsonObjectMain.put("eventData", eventData);
                    }

                    JSONArray liveStreams = new JSONArray();
                    for (Item item : lives) {
                        JSONObject aux = new JSONObject();

                        // A non-zero group is a known platform and is sent by id. Group 0 is a
                        // typed-in platform and is sent by name.
                        if (item.group != 0) {
                            aux.put("fk_idPlataformasStream", item.group + "");
                            aux.put("link", item.descricao);
                        }
                        else {
                            aux.put("link", item.descricao);
                            aux.put("nomePlataforma", item.descricaoGroup);
                        }

                        liveStreams.put(aux);
                    }

                    jsonObjectMain.put("liveStreams", liveStreams);
                    jsonObjectMain.put("operationType", "1");

                    jsonInput.put(jsonObjectMain);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
                    return;
                }

                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.show();

                StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

                SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                RestClient.currentToken = prefs.getString("accessToken", "accessToken");

                RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                        "apiGroupClassesCalendar.php?method=updateGroupClassLiveStreams", entity, new AsyncHttpResponseHandler() {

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
                                    // The same success and error handling is used by all three
                                    // saves, each with its own success key.
                                    int res = Integer.parseInt(jsonResponse.getString("successUpdateGroupClassLiveStreams"));

                                    if (res == 1) {
                                        // Only this tab's flag is cleared; the other tabs stay
                                        // dirty.
                                        hasLiveChanges = false;

                                        // Reloads every tab from the server so the list shows the
                                        // stored links with their new ids.
                                        getGroupClassesWeeklyCalendar();
                                        if (jsonResponse.has("title") && jsonResponse.has("message")) {
                                            showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                        }

                                        // When this save came from exitDialog, one pending save is
                                        // counted off, and the activity finishes once none are
                                        // left.
                                        if (fromGoBackButton > 0) {
                                            fromGoBackButton--;

                                            if (fromGoBackButton == 0) {
                                                finish();
                                            }
                                        }

                                    } else if (jsonResponse.has("title") && jsonResponse.has("message")) {
                                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    }

                                    progressDialog.dismiss();
                                } catch (Exception ex) {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    progressDialog.dismiss();
                                }

                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                progressDialog.dismiss();
                            }
                        });


            }
        });

        configLiveAdapter();
    }

    /**
     * A new adapter is built directly over the lives field, not a copy, so a delete in the adapter
     * removes the link from what the next save sends.
     */
    public void configLiveAdapter() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter customAdapterFilter = new CustomAdapter(lives, 2);
        recyclerViewLive.setAdapter(customAdapterFilter);
        recyclerViewLive.setLayoutManager(linearLayoutManager);
    }

    /**
     * Builds the profile tab: the aggregator picker, the save button, and the checkbox list
     * filtered to the chosen aggregator. The first line reads agregadores at indexAgregadores, so
     * the aggregator list must contain that index.
     */
    private void configProfileDataLayout() {

        buttonAgregadorProfile.setText(agregadores.get(indexAgregadores).descricao);

        final ArrayList<String> agregadoresString = new ArrayList<>();

        for (Item item : agregadores)  {
            agregadoresString.add(item.descricao);
        }

        // Picking an aggregator only changes which profiles are shown; selections in other
        // aggregators are kept in profiles.
        buttonAgregadorProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("")
                        .setItems(agregadoresString.toArray(new CharSequence[agregadoresString.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                indexAgregadores = which;
                                buttonAgregadorProfile.setText(agregadores.get(indexAgregadores).descricao);
                                changeProfileAdapter();
                            }
                        });
                final android.app.AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }
        });

        buttonSaveProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends one class id in groupClasses and every selected profile id across all
                // aggregators, not only the visible ones, as strings, with type "1".
                JSONObject jsonInput = new JSONObject();
                try {
                    JSONArray groupClasses = new JSONArray();
                    groupClasses.put(idFuncionariosAtividadesGrupo);
                    jsonInput.put("groupClasses", groupClasses);

                    JSONArray profilesToAdd = new JSONArray();
                    for (Item item : profiles) {
                        if (item.selected) {
                            profilesToAdd.put(item.id + "");
                        }
                    }
                    jsonInput.put("profilesToAdd", profilesToAdd);
                    jsonInput.put("type", "1");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.show();

                StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

                SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                RestClient.currentToken = prefs.getString("accessToken", "accessToken");

                RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                        "apiGroupClassesCalendar.php?method=manageGroupClassProfiles", entity, new AsyncHttpResponseHandler() {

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
                                    // Success and error handling are the same as in the live save;
                                    // only the success key differs.
                                    int res = Integer.parseInt(jsonResponse.getString("successManageGroupClassProfiles"));

                                    if (res == 1) {
                                        // Clears only the profile flag; reloading rebuilds
                                        // profiles from the stored perfis value.
                                        hasProfileChanges = false;

                                        getGroupClassesWeeklyCalendar();
                                        if (jsonResponse.has("title") && jsonResponse.has("message")) {
                                            showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                        }

                                        // Counts off one pending save from exitDialog and finishes
                                        // when none are left.
                                        if (fromGoBackButton > 0) {
                                            fromGoBackButton--;

                                            if (fromGoBackButton == 0) {
                                                finish();
                                            }
                                        }
                                    } else if (jsonResponse.has("title") && jsonResponse.has("message")) {
                                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    }

                                    progressDialog.dismiss();
                                } catch (Exception ex) {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    progressDialog.dismiss();
                                }

                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                progressDialog.dismiss();
                            }
                        });
            }
        });

        changeProfileAdapter();
    }

    /**
     * The filtered list holds the same Item objects as profiles, so toggling a checkbox updates
     * profiles itself, and the save reads the change from there.
     */
    public void changeProfileAdapter() {

        ArrayList<Item> itemsFiltered = new ArrayList<>();
        for (Item item : profiles) {
            if (item.group == agregadores.get(indexAgregadores).id) {
                itemsFiltered.add(item);
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter customAdapterFilter = new CustomAdapter(itemsFiltered, 1);
        recyclerViewProfiles.setAdapter(customAdapterFilter);
        recyclerViewProfiles.setLayoutManager(linearLayoutManager);
    }

    /**
     * Fills the class-data tab from the loaded row and installs its listeners and save button. If
     * start or end fails to parse, it returns before filling any field or installing any listener.
     */
    private void configClassDataLayout() {

        try {
            startDate = dateFormatDataBase.parse(dataInicio);
            endDate = dateFormatDataBase.parse(dataFim);
        } catch (ParseException e1) {
            return;
        }

        // Duration in whole minutes. For example, a start of 18:00 and an end of 18:45 differ by
        // 2,700,000 ms, and dividing by 60,000 gives 45. Any leftover seconds are dropped.
        duracao = (int) ((endDate.getTime() - startDate.getTime()) / (60 * 1000));

        buttonProf.setText(employees.get(indexFunc).descricao);
        editTextHora.setText(dateFormatHour.format(startDate));
        editTextDuracao.setText(duracao + "");
        editTextLotacaoMobile.setText(lotacaoMobile + "");
        editTextLotacaoTotal.setText(lotacaoTotal + "");
        editTextLotacaoLive.setText(lotacaoLive + "");
        editTextLotacaoObjectivo.setText(lotacaoObjectivo + "");
        buttonStudio.setText(studios.get(indexStudio).descricao);
        hasDataChanges = false;

        // Marks the tab dirty after any edit to the duration or capacity fields.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hasDataChanges = true;
            }
        };
        // Reload fills these fields again by calling setText before adding the watchers. Watchers
        // already attached from earlier loads still fire, so hasDataChanges is cleared just after
        // the fields are filled.
        editTextDuracao.addTextChangedListener(textWatcher);
        editTextLotacaoMobile.addTextChangedListener(textWatcher);
        editTextLotacaoTotal.addTextChangedListener(textWatcher);
        editTextLotacaoLive.addTextChangedListener(textWatcher);
        editTextLotacaoObjectivo.addTextChangedListener(textWatcher);

        // The names are captured once for the picker; the chosen index points into employees in
        // the same order.
        final ArrayList<String> employeesString = new ArrayList<>();

        for (Item item : employees)  {
            employeesString.add(item.descricao);
        }

        buttonProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("")
                        .setItems(employeesString.toArray(new CharSequence[employeesString.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The new index is saved and the tab is marked dirty; the
                                // instructor id is sent only at save time.
                                indexFunc = which;
                                buttonProf.setText(employees.get(indexFunc).descricao);
                                hasDataChanges = true;
                            }
                        });
                final android.app.AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }
        });

        // The hour field opens a dialog showing only the time picker. Opening it marks the tab
        // dirty even if the dialog is then closed without setting a time.
        editTextHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasDataChanges = true;

                View pickerView = View.inflate(VirtualGymEditGroupClassConfiguration.this, R.layout.date_time_picker, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                final android.app.AlertDialog alertDialog = builder.create();

                final Button buttonDate = pickerView.findViewById(R.id.buttonDate);
                final Button buttonHour = pickerView.findViewById(R.id.buttonHour);
                final DatePicker date_picker = pickerView.findViewById(R.id.date_picker);
                final TimePicker time_picker = pickerView.findViewById(R.id.time_picker);
                // The shared layout also has a date picker and switch buttons; they are hidden so
                // only the time can change.
                date_picker.setVisibility(View.GONE);
                buttonDate.setVisibility(View.GONE);
                buttonHour.setVisibility(View.GONE);
                time_picker.setVisibility(View.VISIBLE);

                // Shows a 24-hour picker, matching the HH:mm text shown in the field.
                time_picker.setIs24HourView(true);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);

                // setHour and setMinute exist only from API 23. On older versions the picker opens
                // at its own default time and not the class start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    time_picker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    time_picker.setMinute(calendar.get(Calendar.MINUTE));
                }

                pickerView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(startDate);

                        // Only the hour and minute are replaced. The date of startDate stays the
                        // class's original day. The end time is recomputed at save time from
                        // startDate plus the duration field.
                        calendar.set(Calendar.HOUR_OF_DAY, time_picker.getCurrentHour());
                        calendar.set(Calendar.MINUTE, time_picker.getCurrentMinute());

                        // Only startDate changes; endDate keeps the loaded value and is not read
                        // by the save.
                        startDate = calendar.getTime();
                        // The field shows the new time as HH:mm, for example 09:05.
                        editTextHora.setText(dateFormatHour.format(startDate));

                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(pickerView);
                alertDialog.show();
            }
        });

        final ArrayList<String> studiosString = new ArrayList<>();

        for (Item item : studios)  {
            studiosString.add(item.descricao);
        }

        // Studio choice works like the instructor picker: the index is stored, the button shows
        // the name, and the tab is marked dirty.
        buttonStudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("")
                        .setItems(studiosString.toArray(new CharSequence[studiosString.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                indexStudio = which;
                                buttonStudio.setText(studios.get(indexStudio).descricao);
                                hasDataChanges = true;
                            }
                        });
                final android.app.AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }
        });

        // Saves the class-data tab. An existing weekly row is sent with type "3" and its id.
        // Otherwise the full data, including the activity, gym and class ids and active "1", is
        // sent with type "1". Both branches compute the end as startDate plus the duration field.
        buttonSaveClassData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonInput = new JSONArray();
                try {

                    JSONObject jsonObjectMain = new JSONObject();

                    if (idFuncionariosAtividadesGrupoSemana > 0) {

                        JSONObject eventData = new JSONObject();

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(startDate);
                        // For example, a start of 18:30 with duration "50" gives an end of 19:20.
                        // A duration field that is empty or not a number throws
                        // NumberFormatException, and the catch below shows the required-fields
                        // alert.
                        calendar.add(Calendar.MINUTE, Integer.parseInt(editTextDuracao.getText().toString()));

                        eventData.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                        eventData.put("dataInicio", dateFormatDataBase.format(startDate));
                        eventData.put("fk_idLocal", studios.get(indexStudio).id + "");
                        eventData.put("fk_numFuncionario", employees.get(indexFunc).id + "");
                        eventData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                        eventData.put("idFuncionariosAtividadesGrupoSemana", idFuncionariosAtividadesGrupoSemana + "");
                        // The capacity values are sent as the raw field text, without parsing.
                        eventData.put("lotacaoObjetivo", editTextLotacaoObjectivo.getText().toString());
                        eventData.put("lotacaoPreReservas", editTextLotacaoMobile.getText().toString());
                        eventData.put("lotacaoTotal", editTextLotacaoTotal.getText().toString());
                        eventData.put("lotacaoTotalOnline", editTextLotacaoLive.getText().toString());

                        jsonObjectMain.put("data", eventData);
                        jsonObjectMain.put("type", "3");
                    }
                    else {

                        JSONObject eventData = new JSONObject();

                        eventData.put("active", "1");

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(startDate);
                        calendar.add(Calendar.MINUTE, Integer.parseInt(editTextDuracao.getText().toString()));
                        eventData.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                        eventData.put("dataInicio", dateFormatDataBase.format(startDate));
                        eventData.put("fk_idAtividadeGrupo", fk_idAtividadeGrupo + "");
                        eventData.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                        eventData.put("fk_idLocal", studios.get(indexStudio).id + "");
                        eventData.put("fk_id_funcionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
                        eventData.put("fk_numFuncionario", employees.get(indexFunc).id + "");
                        eventData.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                        eventData.put("lotacaoObjetivo", editTextLotacaoObjectivo.getText().toString());
                        eventData.put("lotacaoPreReservas", editTextLotacaoMobile.getText().toString());
                        eventData.put("lotacaoTotal", editTextLotacaoTotal.getText().toString());
                        eventData.put("lotacaoTotalOnline", editTextLotacaoLive.getText().toString());

                        jsonObjectMain.put("data", eventData);
                        jsonObjectMain.put("type", "1");
                    }

                    jsonInput.put(jsonObjectMain);

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
                    return;
                }

                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.show();

                StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

                SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                RestClient.currentToken = prefs.getString("accessToken", "accessToken");

                RestClient.postJson(getApplicationContext(), Constants.BASE_URL,
                        "apiGroupClassesCalendar.php?method=updateWeekGroupClass", entity, new AsyncHttpResponseHandler() {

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
                                    // Success and error handling are the same as in the other two
                                    // saves; only the success key differs.
                                    int res = Integer.parseInt(jsonResponse.getString("successUpdateWeekGroupClass"));

                                    if (res == 1) {
                                        // Clears the data flag before the reload;
                                        // configClassDataLayout clears it again once the fields
                                        // are refilled.
                                        hasDataChanges = false;

                                        getGroupClassesWeeklyCalendar();
                                        if (jsonResponse.has("title") && jsonResponse.has("message")) {
                                            showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                        }

                                        // Counts off one pending save from exitDialog and finishes
                                        // when none are left.
                                        if (fromGoBackButton > 0) {
                                            fromGoBackButton--;

                                            if (fromGoBackButton == 0) {
                                                finish();
                                            }
                                        }
                                    } else if (jsonResponse.has("title") && jsonResponse.has("message")) {
                                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    }

                                    progressDialog.dismiss();
                                } catch (Exception ex) {
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                    progressDialog.dismiss();
                                }

                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                progressDialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Callback for the result of a token check. A result of 1 changes nothing here. Any other
     * value drops the shared training-plan singleton, removes the stored password, opens the login
     * screen and finishes this activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload == null) {
            }
        } else {
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit writes the removal synchronously before the login screen starts.
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes activities above an existing login screen instead of stacking a
            // new one on top.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    /**
     * Shows a title and message that cannot be dismissed by back or an outside tap; only the Ok
     * button closes it, and Ok does nothing else.
     */
    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * One row layout serves both lists. The adapter shows either the checkbox or the text with the
     * delete icon, depending on its type.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        CheckBox checkBox;
        TextView textView;
        ImageView imageViewDelete;

        public ViewHolder(View itemView) {
            super(itemView);

            vi = itemView;

            checkBox = vi.findViewById(R.id.checkBox);
            textView = vi.findViewById(R.id.textView);
            imageViewDelete = vi.findViewById(R.id.imageViewDelete);
        }
    }

    /**
     * type 1 shows profile checkboxes and type 2 shows live links with a delete icon. Any other
     * type leaves the inflated row unchanged.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<Item> itemsFiltered;
        int type;

        /**
         * Keeps the caller's list itself and not a copy, so deletes change the caller's list.
         */
        public CustomAdapter(ArrayList<Item> itemsFiltered, int type) {
            this.itemsFiltered = itemsFiltered;
            this.type = type;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_group_class_profile_line, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final Item item = itemsFiltered.get(position);

            if (type == 1) {
                configCombo(item, holder);
            }
            else if (type == 2) {
                configLabelDelete(item, holder, position);
            }
        }

        /**
         * The row shows the platform name and the link in brackets. A link with a typed-in
         * platform shows descricaoGroup. Otherwise the name is looked up in platforms by group id,
         * and an id that is not found leaves the name empty.
         */
        private void configLabelDelete(Item item, ViewHolder holder, final int position) {

            holder.checkBox.setVisibility(View.GONE);
            holder.textView.setVisibility(View.VISIBLE);
            holder.imageViewDelete.setVisibility(View.VISIBLE);

            if (item.descricaoGroup == null) {
                String descricaoGroup = "";
                for (Item aux : platforms) {
                    if (aux.id == item.group) {
                        descricaoGroup = aux.descricao;
                        break;
                    }
                }

                holder.textView.setText(descricaoGroup + " (" + item.descricao + ")");
            }
            else {
                holder.textView.setText(item.descricaoGroup + " (" + item.descricao + ")");
            }

            holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the item from the backing list. notifyDataSetChanged rebinds every
                    // row, so each delete listener is set again with its row's current position.
                    itemsFiltered.remove(position);
                    notifyDataSetChanged();

                    // Marks the live tab dirty so leaving offers to save the deletion.
                    hasLiveChanges = true;
                }
            });
        }

        /**
         * Shows the profile as a checkbox whose state comes from and is written back to the Item
         * object.
         */
        private void configCombo(final Item item, ViewHolder holder) {

            holder.checkBox.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.GONE);
            holder.imageViewDelete.setVisibility(View.GONE);

            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setText(item.descricao);

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writing into the shared Item makes the profile save see the change even
                    // after another aggregator is shown.
                    item.selected = isChecked;

                    hasProfileChanges = true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemsFiltered.size();
        }
    }

    /**
     * One record type for every list. employees, studios, agregadores and platforms use only id
     * and descricao. In profiles, group is the aggregator id and selected marks a chosen profile.
     * In lives, descricao is the link, group is the platform id, and descricaoGroup holds a
     * typed-in platform name.
     */
    class Item {
        int id;
        String descricao;
        String descricaoGroup;
        /**
         * 0 is the default. For a live link, 0 means a typed-in platform whose name is in
         * descricaoGroup.
         */
        int group = 0;
        /**
         * A boxed Boolean that starts false. The profile save adds only items whose flag is true.
         */
        Boolean selected = false;

        public Item(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }

        public Item(int id, String descricao, int group, Boolean selected) {
            this.id = id;
            this.descricao = descricao;
            this.group = group;
            this.selected = selected;
        }

        public Item(int id, String descricao, String descricaoGroup) {
            this.id = id;
            this.descricao = descricao;
            this.descricaoGroup = descricaoGroup;
        }
    }
}
