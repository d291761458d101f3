/*
 * Lists gym customers page by page from a REST backend and lets staff filter, search and act on a
 * tapped customer. Startup fetches the filter catalogue in getAllMobileFilters, which fills
 * allFilters and the dynamic filter maps, builds the saved-filter lists and buttons, and then
 * loads the first page through getCustomersByPage. That method sends either a saved filter id or
 * the active dynamic filters plus the search text, caches the body in usedJsonFilter so later
 * scroll pages reuse it, and fills items, which CustomListViewUsersAdapter shows. Search,
 * saved-filter choices, the two buttons and the filter dialog clear that cache and reload, while
 * scrolling to the bottom appends the next page. A non-2xx status in a response starts a token
 * refresh, and requestToReload tells onTokenChange which request to repeat.
 */
package com.syrevan.BliveFitness;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.BliveFitness.library.Constants;
import com.syrevan.BliveFitness.library.CustomListViewUsersAdapter;
import com.syrevan.BliveFitness.library.DinamicFilterDialog;
import com.syrevan.BliveFitness.library.Filtro;
import com.syrevan.BliveFitness.library.LayoutUtilities;
import com.syrevan.BliveFitness.library.LoginUtilities;
import com.syrevan.BliveFitness.library.ManagerUtilities;
import com.syrevan.BliveFitness.library.RestClient;
import com.syrevan.BliveFitness.library.StringUtils;
import com.syrevan.BliveFitness.library.TipoFiltros;
import com.syrevan.BliveFitness.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.BliveFitness.library.tokenObserver.Subject;
import com.syrevan.BliveFitness.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymListUsersActivity extends Fragment implements TokenObserver, ManagerUtilities.Observer {

	View rootView;
	/**
	 * Filled from the views of the row last tapped in onItemClick, then read by the options
	 * dialogs and genericOperation, so they always describe the customer most recently tapped.
	 */
	TextView textViewNumSocio;
	TextView textViewNumSocio2;
	TextView textViewNome;
	TextView textViewDateEntry;
	TextView textViewEmail;
	TextView textViewDateBorn;
	TextView textViewGenre;
    TextView textViewIdPlanoTreino;
    TextView textViewNumEsquema;
    ImageView imageViewPhoto;

    private EditText inputSearch;
	private ListView listViewUsers;

	/**
	 * Read from preferences in onCreateView and copied into ClientFilter when an adapter is built.
	 */
	private String nickname;
	
	SharedPreferences prefs;

	/**
	 * Set only when a response reports a non-2xx status, at which point this fragment registers
	 * itself as a token observer.
	 */
	private Subject mAccessTokenUtilities;
    /**
     * Holds 5 for getTaskTypes or 6 for getAllMobileFilters, so onTokenChange knows which request
     * to repeat after a token refresh; null means nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * Taken from each page response and handed to every new adapter.
     */
    private boolean canUpdateManagers = false;

	/**
	 * Shown during page loads and the task-type fetch, and passed to the token refresh.
	 */
	private ProgressDialog progressDialog;

	CustomListViewUsersAdapter adapter;

	/**
	 * One-based number of the last page requested; null means no page has been requested yet, and
	 * onCreateView resets it to null.
	 */
	Integer page=null;
	/**
	 * Offset of the last appended page, derived as (page - 1) * pageSize.
	 */
	Integer pageOffset;

	/**
	 * Static, so the lists are shared by every instance. They hold inquiry-type descriptions and
	 * their ids from the filter catalogue, are filled only while empty, and supply the extra
	 * entries in the customer options dialog.
	 */
	public static ArrayList<String> extraOptions;
	public static HashMap<String, Integer> extraOptionsMap;


	/**
	 * Saved-filter id from the catalogue response. It is passed as idFiltros to the first page
	 * load, so a null value means the first load uses the dynamic filters.
	 */
	Integer predefined = null;


	Button botaoClube;
	Button botaoProf;
	private String ClientFilter;


	/**
	 * Filter types from the catalogue, each with an active flag and, for free-value types, a
	 * filterResult.
	 */
	private ArrayList<TipoFiltros> allFilters;
	/**
	 * Options of each table-backed filter type, keyed by tableName. These maps are built by
	 * saveFilterList and handed to DinamicFilterDialog.
	 */
	private HashMap<String, List<Filtro>> dynamicFilterKeys;
	/**
	 * Mirror of the options' active flags keyed by tableName and then by option id, kept in step
	 * by saveFilterList and displayChoosenFitler.
	 */
	private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
	/**
	 * Per-table select-all flag that starts as true for every table.
	 */
	private HashMap<String, Boolean> dynamicSelectAll;


	public ProgressDialog progressDialog2;


	/**
	 * Descriptions and ids of the saved filters tagged own_clients_filter and func_clients_filter.
	 * Both descriptions must be non-null for the two filter buttons to be shown.
	 */
	String own_clients_filter = null;
	Integer own_clients_filterId = null;
	String func_clients_filter = null;
	Integer func_clients_filterId = null;

	/**
	 * True while a page request is in flight. It stops the scroll listener from starting another
	 * request until the response or the failure clears it.
	 */
	boolean isLoadingMoreItems = false;
	/**
	 * Rows requested per appended page. A reload asks for pageSize * page rows instead.
	 */
	int pageSize=25;
	/**
	 * Rows gathered across pages and shared with the adapter. Setting it to null, or passing
	 * reload, starts a fresh list.
	 */
	List<ListViewItem> items;
	/**
	 * Set when a response returns fewer rows than pageSize; the scroll listener then stops asking
	 * for more.
	 */
	private boolean lastPage = false;
	public static boolean reloadOnResume=false;
	LinearLayout linearLayoutTreinoAulas;


	/**
	 * When the filter dialog is confirmed, filter() drops the cached body and reloads from the
	 * dialog's choices.
	 */
	DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
		@Override
		public void confirm() {filter(); }
	};

	/**
	 * Parallel lists in which index i of each describes the same saved filter. They give the
	 * action bar title and the submenu entries, whose menu item ids are the filter ids.
	 */
	ArrayList<String> customFilterDescs;
	ArrayList<Integer> customFilterID;


	/**
	 * Last text read from inputSearch by buildJsonFilter, stripped of accents when it is not a
	 * number.
	 */
	String searchTerm = "";


	/**
	 * Request body of the current filter, reused for every later page so scrolling keeps the same
	 * filter. Because the same object is reused, each request overwrites its pageFilters. Set it
	 * to null to force a rebuild.
	 */
	public JSONObject usedJsonFilter = null;

	/**
	 * Set by the refresh button before it clears the search text, so the resulting text change
	 * filters at once instead of waiting for the timer.
	 */
	boolean statusSearchCanceled = false;
	TextWatcher searchWatcher;


	/**
	 * Binds preferences and views. It must run before any request, since the request methods read
	 * prefs and the response handlers touch these views.
	 */
	public void importarAssets(View rootView) {

		prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		inputSearch = rootView.findViewById(R.id.inputSearch);
		inputSearch.setHint(R.string.search_label5);
		
		listViewUsers = rootView.findViewById(R.id.listUsersListView);
		linearLayoutTreinoAulas = rootView.findViewById(R.id.linearLayoutTreinoAulas);

		botaoClube = rootView.findViewById(R.id.botaoClube);
		botaoProf = rootView.findViewById(R.id.botaoProf);
	}
	
	
	/**
	 * Resets paging and filter state on every view creation. Large screens in portrait and small
	 * screens in landscape get only the inflated layout: no options menu, no bound views and no
	 * data load.
	 */
	@SuppressLint("NewApi") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

        rootView = inflater.inflate(R.layout.list_users_listview, container, false);
        // Both dialogs are created and dismissed at once, so they exist for later showDialog and
        // dismissDialog calls.
        progressDialog = LayoutUtilities.createAndShowDialog(getActivity(),"", getString(R.string.VirtualGymListTasksActivity_3));
		LayoutUtilities.dismissDialog(getActivity(), progressDialog);

		progressDialog2 = LayoutUtilities.createAndShowDialog(getActivity(),"", getString(R.string.CustomListViewUsersAdapter_13));
		LayoutUtilities.dismissDialog(getActivity(), progressDialog2);
		// Clears state left from an earlier view, so the catalogue is fetched again and paging
		// restarts at page one.
		allFilters = null;
		dynamicFilterKeys = null;
		dynamicFilter = null;
		dynamicSelectAll = null;
		adapter = null;
		page=null;
		pageOffset=null;
		pageSize = 25;
		items = null;
		lastPage = false;

		//Device is a tablet
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ){
			//Tablet is in portrait mode
			if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				return rootView;
			}
		}
		else{
			//Smartphone is in landscape mode
			if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				return rootView;
			}
		}

		setHasOptionsMenu(true);
		importarAssets(rootView);
		nickname = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("nickname", "");
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2_1));

		// Starts the chain of calls: filter catalogue, then saved filters and buttons, then the
		// first page.
		getAllMobileFilters();

		Button refresh = rootView.findViewById(R.id.buttonRefresh);
		// Clearing the text fires the search watcher, which reloads at once because of the flag
		// rather than after the one-second delay.
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusSearchCanceled = true;
				inputSearch.setText("");
				hideKeyboard();
			}
		});

	    hideKeyboard();
		return rootView;
	}

	/**
	 * Fetches the filter catalogue for the current gym and employee. The gym id takes two lookups:
	 * preferences give the name of the current gym, and that name is then the key of its id. The
	 * area id is sent as the fixed value 3.
	 */
	public void getAllMobileFilters(){

		RequestParams params = new RequestParams();
		String nomeGinasio = prefs.getString("ginasioActual", "");
		String idGinasio = prefs.getString(nomeGinasio, "");
		params.put("fk_idGinasio", idGinasio);
		params.put("numFuncionario", prefs.getString("numFuncionario", ""));
		params.put("cod_cargo", prefs.getString("cod_cargo", ""));
		params.put("idAreas", 3);

		// The token is reread from preferences on every call; when none is stored, the literal
		// default is sent.
		RestClient.currentToken=getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				String stringResponse= "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try{
					JSONObject jsonResponse = new JSONObject(stringResponse);
					// A status field outside 200-299 starts a token refresh, and the request is
					// repeated from onTokenChange with requestToReload 6. A body with no status
					// field goes on to the normal parsing.
					if (jsonResponse.has("status") && (jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299)){
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
						requestToReload = 6;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Any missing key or malformed body lands in the catch below, which shows the
				// communication-error alert.
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					Integer res = jsonResponse.getInt("successGetAllMobileFilters");

					if (extraOptions == null) extraOptions = new ArrayList<>();
					if (extraOptionsMap == null) extraOptionsMap = new HashMap<>();

					// The static lists are filled only while empty, so later loads keep the first
					// inquiry types fetched. A repeated description is added to the list twice,
					// but only its last id is kept in the map.
					if (extraOptions.size() == 0) {
						JSONArray getAllInquiryTypesByTypeOfEvaluation = new JSONArray();


						if (new JSONObject(stringResponse).has("getAllInquiryTypesByTypeOfEvaluation")) {
							getAllInquiryTypesByTypeOfEvaluation = new JSONObject(stringResponse).getJSONArray("getAllInquiryTypesByTypeOfEvaluation");
						}

						for (int j = 0; j < getAllInquiryTypesByTypeOfEvaluation.length(); j++) {
							Integer idTipoQuestionario = getAllInquiryTypesByTypeOfEvaluation.getJSONObject(j).getInt("idTipoQuestionario");
							String descricao = getAllInquiryTypesByTypeOfEvaluation.getJSONObject(j).getString("descricao");
							extraOptions.add(descricao);
							extraOptionsMap.put(descricao, idTipoQuestionario);
						}
					}
					// Empties the shared task-type caches, so the next add-task choice fetches
					// them fresh through getTaskTypes.
					if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
						VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
					} else {
						VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
					}
					// The order matters. allFilters must exist before getCustomersByPage with a
					// non-null id iterates it, and customFilterDescs must exist before that method
					// picks the title.
					if (res==1) {

						if (jsonResponse.has("predefined")){
							predefined = jsonResponse.getInt("predefined");
						}

						allFilters(jsonResponse);

						getAllFilterByEmployeeAndTypeAux(jsonResponse);
						getCustomersByPage(false,predefined);
					} else {
						if (getActivity() != null) {
							showAlertDialogMessage(getString(R.string.VirtualGymListTasksActivity_4), jsonResponse.getString("message"));
						}
					}

				}
				catch(JSONException e){
					e.printStackTrace();
					if (getActivity() != null) {
						showAlertDialogMessage(getString(R.string.no_comunication),	getString(R.string.no_comunication_message));
					}
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				if (getActivity() != null) {
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
			}
		});
	}

	/**
	 * Reads the saved filters into the parallel lists and finds the two tagged ones. The button
	 * texts are set only after both tags have been found.
	 */
	public void getAllFilterByEmployeeAndTypeAux(JSONObject jsonObject) throws JSONException {

		customFilterDescs = new ArrayList<>();
		customFilterID = new ArrayList<>();

		JSONArray jsonArray = jsonObject.getJSONArray("getAllFilterByEmployeeAndTypeAux");
		for (int i=0; i<jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			customFilterDescs.add(obj.getString("descricao"));
			customFilterID.add(obj.getInt("idFiltros"));

			if (obj.getString("tag").equals("own_clients_filter")) {
				own_clients_filter = obj.getString("descricao");
				own_clients_filterId = obj.getInt("idFiltros");
			}
			if (obj.getString("tag").equals("func_clients_filter")) {
				func_clients_filter = obj.getString("descricao");
				func_clients_filterId = obj.getInt("idFiltros");
			}
			if(own_clients_filter != null && func_clients_filter != null) {
				botaoClube.setText(func_clients_filter);
				botaoProf.setText(own_clients_filter);
			}
		}


		// Each button drops the rows and the cached body and reloads with its saved filter. If
		// that tag was never found, the id is null and the reload uses the dynamic filters
		// instead.
		botaoClube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				items = null;
				usedJsonFilter = null;
				getCustomersByPage(true, func_clients_filterId);
			}
		});


		botaoProf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				items = null;
				usedJsonFilter = null;
				getCustomersByPage(true, own_clients_filterId);
			}
		});
		// Makes onCreateOptionsMenu run again, so the saved-filter submenu appears now that
		// customFilterDescs is filled.
		if(getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}


	/**
	 * Hides the button row unless both tagged filters exist. The button of the active filter gets
	 * the highlight colour and its label with the total, e.g. own filter and total 42 give
	 * "DESCRIPTION (42)" in upper case. The other button keeps its old text, and any other id
	 * leaves both buttons dark.
	 */
	private void setFitlerButtons(Integer id, Integer total) {
		if(own_clients_filter== null || func_clients_filter== null ){
			linearLayoutTreinoAulas.setVisibility(View.GONE);
			return;
		}
		else {
			linearLayoutTreinoAulas.setVisibility(View.VISIBLE);
		}

		if ( id.equals(own_clients_filterId)) {
			botaoClube.setBackgroundResource(R.color.blackColor );
			botaoProf.setBackgroundResource(R.color.gymColor );
			String aux = own_clients_filter + " (" + total + ")";
			botaoProf.setText(aux.toUpperCase());



		} else if (id.equals(func_clients_filterId)) {
			botaoClube.setBackgroundResource(R.color.gymColor);
			String aux = func_clients_filter + " (" + total + ")";
			botaoClube.setText(aux.toUpperCase());
			botaoProf.setBackgroundResource(R.color.blackColor );
		} else {
			botaoClube.setBackgroundResource(R.color.blackColor);
			botaoProf.setBackgroundResource(R.color.blackColor );
		}
	}


	/**
	 * With reload true, refetches everything loaded so far from offset 0 into a fresh list; with
	 * reload false, appends the next page. A non-null idFiltros selects a saved filter.
	 */
	@SuppressLint("UseSparseArrays")
	public void getCustomersByPage(Boolean reload ,Integer idFiltros) {


		if (getActivity() != null) {
			// A null id gives the generic title; otherwise the title is the description whose id
			// matches, and no match leaves the title as it was.
			if (idFiltros == null) {
				((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2));
			} else {
				for (int i = 0; i < customFilterDescs.size(); i++) {
					int id = customFilterID.get(i);
					String desc = customFilterDescs.get(i);
					if (idFiltros.equals(id)) {
						((MainActivity) getActivity()).setActionBarTitle(desc);
					}
				}
			}
		}

		if (extraOptions == null) extraOptions = new ArrayList<>();
		if (extraOptionsMap == null) extraOptionsMap = new HashMap<>();

		if (items == null || reload) {
			items = new ArrayList<ListViewItem>();
		}

		// A saved filter replaces the dynamic ones, so every type is switched off here. The
		// filterDetails in the response switches back on those the saved filter uses.
		if (idFiltros != null) {
			for (TipoFiltros tp :  allFilters) {
				tp.active = false;
			}

		}
		isLoadingMoreItems = true;
		LayoutUtilities.showDialog(getActivity(), progressDialog);

		JSONObject jsonParams = new JSONObject();
		try {

			// A cached body is reused even when it came from a saved filter, so scroll loads,
			// which pass a null id, keep that filter.
			if(usedJsonFilter != null) {
				jsonParams = usedJsonFilter;
			} else {
				jsonParams = buildJsonFilter(idFiltros);
				usedJsonFilter = jsonParams;
			}

			JSONObject pageFilters = new JSONObject();
			JSONArray order = new JSONArray();
			JSONObject orderAux = new JSONObject();
			// Rows are ordered by numSocio with sortBy "1" unless an active type-43 filter with
			// tableName "null" overrides both. Its filterResult is split on "#" and the "CB?ID="
			// prefix is stripped, e.g. "CB?ID=nome#CB?ID=2" gives key "nome" and sortBy "2".
			String key = "numSocio";
			String sortBy = "1";

			if (allFilters != null) {
				for (TipoFiltros tp : allFilters) {
					if (tp.active && tp.tableName.equals("null") && !tp.filterResult.equals("") && tp.idTiposFiltro == 43) {
						key = tp.filterResult.split("#")[0].replace("CB?ID=", "");
						sortBy = tp.filterResult.split("#")[1].replace("CB?ID=", "");
					}
				}
			}

			orderAux.put("key", key);
			orderAux.put("sortBy", sortBy);
			order.put(orderAux);
			pageFilters.put("order", order);

			if(reload) {
				// A reload refetches everything loaded so far in one request from offset 0, e.g.
				// page 3 with pageSize 25 asks for 75 rows. Before any page has loaded, it loads
				// the first one.
				if(page == null) {
					page = 1;
				}
				int numberOfItems = pageSize * page;
				pageFilters.put("pageOffset", 0);
				pageFilters.put("pageSize", numberOfItems);
			} else {
				// For example, the first call sets page to 1 and sends offset 0; the next sets
				// page to 2 and sends offset 25, both with size 25.
				if(page == null) {
					page = 1;
				} else {
					page++;
				}
				pageOffset = (page-1) * pageSize;
				pageFilters.put("pageOffset", pageOffset);
				pageFilters.put("pageSize", pageSize);
			}

			jsonParams.put("pageFilters", pageFilters);
			jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
			jsonParams.put("role", prefs.getString("cod_cargo", ""));
			jsonParams.put("isMobile", 1);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request is sent even if building the JSON failed, carrying whatever had been
		// assembled.
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		if (getActivity() != null) {
			RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		}
		RestClient.postJson(getContext(),Constants.BASE_URL, "apiUsers.php?method=getCustomersByPage", entity, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int i, Header[] headers, byte[] response) {

				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					// Rows are handled only when the success flag is 1, but a "message" key is
					// shown in either case.
					if (jsonResponse.getInt("successGetCustomersByPage") == 1) {

						int total = 0;

						// The total defaults to 0 when the counts are absent. It is used only in
						// the button label.
						if (jsonResponse.has("getCustomersByPageCounts")) {
							JSONObject getCustomersByPageCounts = jsonResponse.getJSONObject("getCustomersByPageCounts");
							if (getCustomersByPageCounts.has("totalCustomers")) {
								total = getCustomersByPageCounts.getInt("totalCustomers");
							}
						}

						if (idFiltros != null) {
							setFitlerButtons(idFiltros, total);
						}
						canUpdateManagers = jsonResponse.getInt("canUpdateManagers")==1;
						JSONArray getCustomersByPage = jsonResponse.getJSONArray("getCustomersByPage");

						// A short page marks the end, e.g. 12 rows against a pageSize of 25 stops
						// further scroll loads.
						lastPage = getCustomersByPage.length() < pageSize;

						for (int j = 0; j < getCustomersByPage.length(); j++) {
							JSONObject row = getCustomersByPage.getJSONObject(j);

							String fotoUrl = "";
							// Only unprotected rows get a photo URL; protected rows get an empty
							// string.
							if (row.getInt("protegido") == 0) {
								fotoUrl="https://cdn.gym-platform.example/images/club/users/" + row.getString("numSocio") + ".jpg";
							}

							String numEsquema = row.getString("numEsquema");

							// The "ToOpen" values win unless they hold the string "null", which is
							// what getString returns for a JSON null.
							if (!row.getString("numEsquemaToOpen").equals("null")) {
								numEsquema = row.getString("numEsquemaToOpen");
							}

							String id_planoTreino = row.getString("id_planoTreino");

							if (!row.getString("id_planoTreinoToOpen").equals("null")) {
								id_planoTreino = row.getString("id_planoTreinoToOpen");
							}

							// This local shadows the field. It takes the nickname of the manager
							// whose area id is 3, and if several match, the last one wins.
							String nickname="";
							JSONArray managers = row.getJSONArray("managers");
							for (int k = 0; k < managers.length(); k++) {
								JSONObject manager = managers.getJSONObject(k);
								if (manager.getInt("fk_idAreaResponsavel") == 3) {
									nickname = manager.getString("nickname");
								}
							}


							ListViewItem listViewItem = new ListViewItem(
									fotoUrl,
									row.getString("nome"),
									row.getString("numSocio"),
									row.getString("dataIncricao"),
									row.getString("email"),
									row.getString("dataDeNascimento"),
									row.getString("sexo"),
									id_planoTreino,
									numEsquema,
									row.getString("ratio"),
									row.getString("countDays"),
									nickname,
									row.getString("codRegisto")
							);
							listViewItem.hasApp = row.getString("hasApp");
							listViewItem.telefone = row.getString("numeroTelemovel");
							// This static list is cleared for every row, so after the loop it
							// holds the manager areas of the last row only.
							if (CustomListViewUsersAdapter.managerOrder == null) {
								CustomListViewUsersAdapter.managerOrder = new ArrayList<String>();
							} else {
								CustomListViewUsersAdapter.managerOrder.clear();
							}

							// Built only once, from the managers of the first row processed while
							// it is null.
							if (ManagerUtilities.spinnerItems == null) {
								ManagerUtilities.spinnerItems = new ArrayList<ManagerUtilities.SpinnerItem>();
								for (int k = 0; k < managers.length(); k++) {
									JSONObject manager = managers.getJSONObject(k);
									ManagerUtilities.SpinnerItem spinnerItem = new ManagerUtilities.SpinnerItem(manager.getInt("fk_idAreaResponsavel"),
											manager.getString("areaResponsabilidade"));
									ManagerUtilities.spinnerItems.add(spinnerItem);
								}
							}

							for (int k = 0; k < managers.length(); k++) {
								JSONObject manager = managers.getJSONObject(k);
								listViewItem.addManager(manager.getString("areaResponsabilidade"), manager.getString("nickname"));
								CustomListViewUsersAdapter.managerOrder.add(manager.getString("areaResponsabilidade"));
							}
							items.add(listViewItem);
						}
						// The server's echo of the applied filter marks which dynamic filters and
						// options are active, so the filter dialog shows them.
						if (new JSONObject(stringResponse).has("filterDetails")) {
							displayChoosenFitler(new JSONObject(stringResponse).getJSONObject("filterDetails"));
						}
						// Appended pages only notify the existing adapter. A reload or the first
						// load builds a new adapter, which also rebinds the list and search
						// listeners.
						if (adapter != null && !reload) {
							adapter.notifyDataSetChanged();
						} else {
							addAdapterToListView(items);
						}

					}
					if (jsonResponse.has("message")) {
						showAlertDialogMessage(jsonResponse.getString("tilte"), jsonResponse.getString("message"));
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
					if (getActivity() != null) {
						showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
					}
				}
				// The dialog is dismissed and the flag cleared after both success and a parse
				// error, so the scroll listener can load again.
				LayoutUtilities.dismissDialog(getActivity(), progressDialog);
				isLoadingMoreItems = false;

			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				LayoutUtilities.dismissDialog(getActivity(), progressDialog);
				isLoadingMoreItems = false;
				if (getActivity() != null) {
					showAlertDialogMessage(getString(R.string.no_comunication),
							getString(R.string.no_comunication_message));
				}
			}
		});
	}

	/**
	 * For each filter type whose tableName key appears in the details, switches it on and marks
	 * each option active by membership. The value may be an array of ids or a single int, where 0
	 * means none. Otherwise, when otherFilter is present, a type whose id matches an entry is
	 * switched on and its value restored. Any other exception is swallowed.
	 */
	public void displayChoosenFitler(JSONObject filterDetails) {
		try {
			for (TipoFiltros tp : allFilters) {
				if (filterDetails.has(tp.tableName)) {
					tp.active = true;
					ArrayList<Integer> filterList = new ArrayList<>();

					try {
						JSONArray filter = filterDetails.getJSONArray(tp.tableName);
						for (int i = 0; i < filter.length(); i++) {
							filterList.add(filter.getInt(i));
						}
					} catch (JSONException je) {
						je.printStackTrace();
						try {
							Integer id = filterDetails.getInt(tp.tableName);
							if (id != 0) {
								filterList.add(id);
							}
						} catch (JSONException je2) {
							je2.printStackTrace();
						}
					}

					List<Filtro> aux = dynamicFilterKeys.get(tp.tableName);
					if (aux != null) {
						for (Filtro f : aux) {
							if (filterList != null) {
								f.active = filterList.contains(f.id);
							} else {
								f.active = false;
							}
							dynamicFilter.get(tp.tableName).put(f.id, f.active);
						}
					}

				} else if (filterDetails.has("otherFilter")) {
					JSONArray otherFilter = filterDetails.getJSONArray("otherFilter");
					for (int i = 0; i < otherFilter.length(); i++) {
						JSONObject row = otherFilter.getJSONObject(i);

						if (tp.idTiposFiltro == row.getInt("fk_idTiposFiltro")) {
							tp.active = true;
							tp.filterResult = row.getString("valor");
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The saved-filter submenu is added only once customFilterDescs is loaded, and each entry uses
	 * its filter id as the menu item id.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);


		getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

		if (customFilterDescs != null) {
			SubMenu customFiltersSubMenu = menu.addSubMenu(R.string.VirtualGymListTasksActivity_2);
			for (int i = 0; i < customFilterDescs.size(); i++) {
				int id = customFilterID.get(i);
				String desc = customFilterDescs.get(i);
				customFiltersSubMenu.add(0, id, 0, desc);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		switch (item.getItemId()) {
			// Refresh keeps usedJsonFilter, so the same filter reloads.
			case R.id.refreshItem:
				getCustomersByPage(true, null);
				result = true;
				break;
			case R.id.calendartype_filter:
				new DinamicFilterDialog(confirmInterface,getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
				result = true;
				break;
			default:
				// Any other non-zero id is taken as a saved-filter id. The submenu's own entry has
				// id 0, so tapping it only opens the submenu.
				if(item.getItemId() != 0) {
					items = null;
					usedJsonFilter = null;
					getCustomersByPage(true, item.getItemId());
				}
				result = super.onOptionsItemSelected(item);
				break;

		}

		return result;
	}

	/**
	 * Drops the rows and the cached body, so the next request is rebuilt from the dynamic filters
	 * and the current search text.
	 */
	public void filter() {
		items = null;
		usedJsonFilter = null;
		getCustomersByPage(true, null);
	}

	/**
	 * Builds one of two shapes. With an id, it returns just {"idFiltros": id}, and search text and
	 * dynamic filters are ignored. Without one, "filters" holds each active table filter's list of
	 * active option ids plus an "otherFilter" array of free-value filters, and "clientFilters"
	 * holds the search.
	 */
	public JSONObject buildJsonFilter(Integer idFiltros) throws JSONException {
		JSONObject result = new JSONObject();
		JSONObject filters = new JSONObject();

		if (idFiltros == null) {

			JSONArray otherFilter = new JSONArray();
			if (allFilters != null) {
				for (TipoFiltros tp : allFilters) {
					if (tp.active) {
						if (tp.tableName.equals("null")) {
							if (!tp.filterResult.equals("")) {
								if (tp.idTiposFiltro != 43) {
									JSONObject object = new JSONObject();
									object.put("fk_idTiposFiltro", tp.idTiposFiltro);
									object.put("valor", tp.filterResult);
									object.put("descricao", tp.descricao);
									object.put("widgetTypeTag", tp.widgetTypeTag);
									otherFilter.put(object);
								}
							}

						} else {
							JSONArray list = new JSONArray();
							if (dynamicFilterKeys.containsKey(tp.tableName)) {
								for (Filtro f : dynamicFilterKeys.get(tp.tableName)) {
									if (f.active) {
										list.put(f.id);
									}
								}
							}
							// An active table filter with no options stored is sent with an empty
							// list.
							filters.put(tp.tableName, list);
						}
					}
				}
			}

			searchTerm = inputSearch.getText().toString();

			JSONObject clientFilters = new JSONObject();

			if (!searchTerm.equals("")) {
				// Numeric text searches by member number, e.g. "1024". Other text is stripped of
				// accents, upper-cased and split on single spaces, e.g. "ana silva" becomes
				// ^(?=.*ANA)(?=.*SILVA).*$.
				if (isValidInteger(searchTerm)) {
					clientFilters.put("numSocio", searchTerm);
				} else {
					searchTerm = StringUtils.stripAccents(searchTerm);
					final String[] terms = searchTerm.toUpperCase().split(" ");

					// every word must appear somewhere in the name, in any order
					final StringBuilder regex = new StringBuilder("^");
					for (String str : terms) {
						regex.append("(?=.*" + str + ")");
					}
					regex.append(".*$");
					clientFilters.put("nameFilter", regex.toString());
				}
			}

			result.put("clientFilters", clientFilters);

			filters.put("otherFilter", otherFilter);
			result.put("filters", filters);

		} else {
			filters.put("idFiltros", idFiltros);
			result = filters;
		}

		return result;
	}

	/**
	 * Any exception is printed and ignored, for example when no view has focus.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager.isAcceptingText()) {
				inputManager.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Creates a new adapter over items and rebinds the row-click, search and scroll listeners. It
	 * does nothing once the fragment is detached.
	 */
	public void addAdapterToListView( List<ListViewItem> items) {
		if (getActivity() != null) {
			ClientFilter = nickname;
			adapter = new CustomListViewUsersAdapter(getActivity(), items,this);
			adapter.setCanUpdateManagers(canUpdateManagers);
			listViewUsers.setAdapter(adapter);
			listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Keeps the tapped row's views in fields, because the options dialog, the task
					// fetch and genericOperation read from them later.
					textViewNumSocio = view.findViewById(R.id.itemTextViewNumSocio);
					textViewNumSocio2 = view.findViewById(R.id.itemTextViewNumSocio2);
					textViewNome = view.findViewById(R.id.itemTextViewNome);
					textViewDateEntry = view.findViewById(R.id.itemTextViewDataInscricao);
					textViewEmail = view.findViewById(R.id.itemTextViewEmail);
					textViewDateBorn = view.findViewById(R.id.itemTextViewDataNascimento);
					textViewGenre = view.findViewById(R.id.itemTextViewSexo);
                    textViewIdPlanoTreino = view.findViewById(R.id.itemTextViewIdPlanoTreino);
                    textViewNumEsquema = view.findViewById(R.id.itemTextViewNumEsquema);
					imageViewPhoto  = view.findViewById(R.id.itemImageViewExercise);

					SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
					Gson gson = new Gson();
					String jsonText = prefs.getString("arrayModulos", null);
					String textModulo[] = gson.fromJson(jsonText, String[].class);
					boolean canShowOptionsMenu = false;
					// Options are offered only when module "2" appears in the stored module list.
					for (String s1 : textModulo) {
						if (s1.equals("2")) {
							canShowOptionsMenu = true;
						}
					}
					if(canShowOptionsMenu) {
						// A row whose name reads "Protegido" gets the dialog that offers only
						// cancel.
						if(textViewNome.getText().toString().equals("Protegido")) {
							showOptionsMenuBlocked();
						} else {

							showOptionsMenu();
						}
					}


				}
			});
			inputSearch.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Enter filters immediately on key down and cancels any pending delayed
					// search. Both key down and key up of Enter are consumed.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							hideKeyboard();
							filter();
							stopSearchTimer();
						}
						return true;
					}
					return false;
				}
			});
			// Each reload puts the one search watcher back in place of the last.
			inputSearch.removeTextChangedListener(searchWatcher);
			inputSearch.addTextChangedListener(searchWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence cs, int start, int before,
										  int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// After the refresh button the search runs at once; normal typing only
					// restarts the delay. The flag is then cleared either way.
					if (statusSearchCanceled) {
						filter();
						stopSearchTimer();
					} else {
						resetSearchTimer();
					}
					statusSearchCanceled = false;
				}
			});
			listViewUsers.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// An empty list reports no visible items and is ignored.
					if (firstVisibleItem == 0 && visibleItemCount == 0) {
						return;
					}
					int lastItem = firstVisibleItem + visibleItemCount;
					// Reaching the last row loads the next page unless a load is running or the
					// last page is in. For example, first visible 15, 10 visible and 25 in total
					// triggers a load.
					if (lastItem == totalItemCount) {
						if (isLoadingMoreItems || lastPage) {
							return;
						}
						getCustomersByPage(false, null);
					}
				}
			});

		}

	}

	// delayed search while the user is typing
	private Handler searchHandler = new Handler();

	private Runnable searchCallback = new Runnable() {
		@Override
		public void run() {
			filter();
		}
	};

	/**
	 * Each keystroke restarts the 1000 ms delay, so quick typing ends in a single search one
	 * second after the last change.
	 */
	public void resetSearchTimer() {
		searchHandler.removeCallbacks(searchCallback);
		searchHandler.postDelayed(searchCallback, 1000);
	}

	public void stopSearchTimer() {
		searchHandler.removeCallbacks(searchCallback);
	}


	/**
	 * One customer row as shown by the adapter. managers maps an area name to the manager's
	 * nickname, and a repeated area keeps the last nickname.
	 */
	public class  ListViewItem {

		public String name;
		public String image;
		public String numSocio;
		public String dataInscricao;
		public String email;
		public String dataNascimento;
		public String sexo;
		public String id_planoTreino;
		public String numEsquema;
		public String countDays;
		public String ratio;
		public String nickname;
		public String statusApp;
		public String hasApp;
		public String telefone;
		public String codRegisto;

		public HashMap<String, String> managers;


		public ListViewItem(String image, String name, String numSocio, String dataInscricao, String email,
							String dataNascimento, String sexo, String id_planoTreino, String numEsquema, String ratio, String countDays, String nickname, String codRegisto) {

			this.image = image;
			this.name = name;
			this.numSocio = numSocio;
			this.dataInscricao = dataInscricao;
			this.email = email;
			this.dataNascimento = dataNascimento;
			this.sexo = sexo;
			this.id_planoTreino = id_planoTreino;
			this.numEsquema = numEsquema;
			this.ratio = ratio;
			this.countDays = countDays;
			this.nickname = nickname;
			this.codRegisto = codRegisto;

			managers = new HashMap<String, String>();
		}

		public void addManager(String type, String nickname) {
			managers.put(type, nickname);
		}

	}


	/**
	 * valueOf never returns null, so the result depends only on parsing. For example, "-5" is
	 * true, while "12a" and values beyond the int range are false.
	 */
	public static Boolean isValidInteger(String str) {
		Boolean isValid;
		try {
			Integer n = Integer.valueOf(str);
			if (n != null) {
				isValid = true;
			} else {
				isValid = false;
			}
		} catch (NumberFormatException e) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Opens the task editor in create mode, passing the member number when one is pending. It then
	 * clears the pending flag and number, so each request opens the editor once.
	 */
	public void addTask() {
		if (getActivity() != null) {
			Intent newActivity = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
			newActivity.putExtra("edit", false);
			if (numSocio != null) {
				newActivity.putExtra("numSocio", numSocio);
			}
			startActivity(newActivity);
			openAddTaskOnSucess = false;
			numSocio = null;
		}
	}


	/**
	 * Builds the action list from two switches: module "5" in the stored modules, and
	 * LoginUtilities.newInquiry. For example, with both set and two inquiry types, there are 4
	 * fixed entries, the extras at 4 and 5, and cancel at 6.
	 */
	private void showOptionsMenu() {

		CharSequence options[];

		Gson gson = new Gson();
		String jsonText = prefs.getString("arrayModulos", null);
		String textModulo[] = gson.fromJson(jsonText, String[].class);
		boolean hasRetention = false;
		for (String s1 : textModulo) {
			if (s1.equals("5")) {
				hasRetention = true;
			}
		}

		if(LoginUtilities.newInquiry) {
			int offset = 0;
			if(hasRetention) {
				options = new CharSequence[4 + extraOptions.size() + 1];
				offset = 4;
				options[0] = getString(R.string.ManagerUtilities_13);
				options[1] = getString(R.string.ManagerUtilities_14);
				options[2] = getString(R.string.ManagerUtilities_9);
				options[3] = getString(R.string.ManagerUtilities_10);
			} else {
				options = new CharSequence[3 + extraOptions.size() + 1];
				offset = 3;
				options[0] = getString(R.string.ManagerUtilities_14);
				options[1] = getString(R.string.ManagerUtilities_9);
				options[2] = getString(R.string.ManagerUtilities_10);
			}

			for (String s1: extraOptions) {
				options[offset] = s1;
				offset++;
			}
			options[options.length - 1] = getString(R.string.cancel_label);

		} else {
			if(hasRetention) {
				options = new CharSequence[] {getString(R.string.ManagerUtilities_13), getString(R.string.ManagerUtilities_14),
						getString(R.string.ManagerUtilities_9), getString(R.string.ManagerUtilities_10),
						getString(R.string.ManagerUtilities_11), getString(R.string.cancel_label)};
			} else {
				options = new CharSequence[] {getString(R.string.ManagerUtilities_14),
						getString(R.string.ManagerUtilities_9), getString(R.string.ManagerUtilities_10),
						getString(R.string.ManagerUtilities_11), getString(R.string.cancel_label)};
			}
		}




		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

		builder.setTitle(getString(R.string.VirtualGymListUsersActivity_3) + textViewNumSocio2.getText().toString());
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Choices are matched by label text, not by position, so an inquiry type whose
				// description equals a fixed label takes the fixed branch.
				if (options[item].equals( getString(R.string.ManagerUtilities_13))) {

					numSocio =  Integer.parseInt(textViewNumSocio.getText().toString());
					// With task types cached, the editor opens at once. Otherwise the member
					// number is kept and getTaskTypes opens the editor when the types arrive.
					if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null && VirtualGymTaskEditorActivity.todosTiposTarefas.size() != 0 && VirtualGymTaskEditorActivity.todosTiposTarefasDescs.size() != 0) {
						addTask();
					} else {
						openAddTaskOnSucess = true;
						getTaskTypes();
					}

				} else if (options[item].equals( getString(R.string.ManagerUtilities_9))) {

					Intent trainingPlanHistoryActivity = new Intent(getActivity().getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
					trainingPlanHistoryActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
					trainingPlanHistoryActivity.putExtra("numEsquema", textViewNumEsquema.getText().toString());
					trainingPlanHistoryActivity.putExtra("id_planoTreino", textViewIdPlanoTreino.getText().toString());
					startActivity(trainingPlanHistoryActivity);
				} else if (options[item].equals( getString(R.string.ManagerUtilities_14))) {

					LayoutInflater inflater = LayoutInflater.from(getActivity());
					ManagerUtilities managerUtilities = new ManagerUtilities(getContext(), inflater, VirtualGymListUsersActivity.this);
					managerUtilities.startTrainningPlan(Integer.parseInt(textViewNumSocio.getText().toString()), "");

				} else if (options[item].equals( getString(R.string.ManagerUtilities_10))) {
					Intent physicalEvaluationActivity = new Intent(getActivity().getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);
					physicalEvaluationActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
					physicalEvaluationActivity.putExtra("sex", textViewGenre.getText().toString());
					startActivity(physicalEvaluationActivity);
				} else if (options[item].equals( getString(R.string.ManagerUtilities_11)) && !LoginUtilities.newInquiry) {
					Intent fichaAnamneseActivity = new Intent(getActivity().getApplicationContext(), VirtualGymFichaAnamneseActivity.class);
					fichaAnamneseActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
					fichaAnamneseActivity.putExtra("sex", textViewGenre.getText().toString());
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					Calendar dob = Calendar.getInstance();
					try {
						// The birth date is read from the view's content description as
						// yyyy-MM-dd; if parsing fails, age "0" is sent.
						dob.setTime(formatter.parse(textViewDateBorn.getContentDescription().toString()));
						fichaAnamneseActivity.putExtra("age", getAge(dob) + "");
					} catch (ParseException e) {
						fichaAnamneseActivity.putExtra("age", "0");
					}
					fichaAnamneseActivity.putExtra("title", R.string.VirtualGymListUsersActivity_4);
					startActivity(fichaAnamneseActivity);
				} else if (options[item].equals( getString(R.string.cancel_label))) {
					dialog.dismiss();
				} else {
					// Any remaining label that names an inquiry type opens its history with that
					// type's id.
					if( extraOptionsMap.containsKey( options[item])) {
						// open inquiry history
                        Intent fichaAnamneseActivity = new Intent(getActivity().getApplicationContext(), VirtualGymInquiryHistoryActivity.class);
                        fichaAnamneseActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
                        fichaAnamneseActivity.putExtra("sex", textViewGenre.getText().toString());
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar dob = Calendar.getInstance();
                        try {
                            dob.setTime(formatter.parse(textViewDateBorn.getContentDescription().toString()));
                            fichaAnamneseActivity.putExtra("age", getAge(dob) + "");
                        } catch (ParseException e) {
                            fichaAnamneseActivity.putExtra("age", "0");
                        }
                        fichaAnamneseActivity.putExtra("idTipoQuestionario", extraOptionsMap.get(options[item]));
                        fichaAnamneseActivity.putExtra("title", options[item]);
                        startActivity(fichaAnamneseActivity);
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * Subtracts the birth year from the current year, then takes one away if the birthday has not
	 * yet come this year. For example, a birthday later this month, 30 years back, gives 29.
	 */
	public static int getAge(Calendar dob) {
		Calendar today = Calendar.getInstance();

		int curYear = today.get(Calendar.YEAR);
		int dobYear = dob.get(Calendar.YEAR);

		int age = curYear - dobYear;

		// if the birthday has not occurred this year (current day is less than
		// the birth day), then subtract 1 from the age

		int curMonth = today.get(Calendar.MONTH);
		int dobMonth = dob.get(Calendar.MONTH);
		if (dobMonth > curMonth) { // this year can't be counted!
			age--;
		} else if (dobMonth == curMonth) { // same month? check for day
			int curDay = today.get(Calendar.DAY_OF_MONTH);
			int dobDay = dob.get(Calendar.DAY_OF_MONTH);
			if (dobDay > curDay) { // this year can't be counted!
				age--;
			}
		}



		return age;
	}


	/**
	 * Offered for protected customers: only a cancel entry.
	 */
	private void showOptionsMenuBlocked() {

		final CharSequence options[] = {getString(R.string.cancel_label)};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);

		builder.setTitle(getString(R.string.VirtualGymListUsersActivity_3) + textViewNumSocio2.getText().toString());
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals( getString(R.string.cancel_label))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}


	/**
	 * Fetches the task types the employee may use and refills the shared lists in
	 * VirtualGymTaskEditorActivity. When an add-task request is pending, addTask clears its flag,
	 * so the editor is started at most once per fetch.
	 */
	public void getTaskTypes() {

		LayoutUtilities.showDialog(getActivity(), progressDialog);
		RequestParams params = new RequestParams();
		String nomeGinasio = prefs.getString("ginasioActual", "");
		String idGinasio = prefs.getString(nomeGinasio, "");
		params.put("fk_idGinasio", idGinasio);
		params.put("numFuncionario", prefs.getString("numFuncionario", ""));

		RestClient.currentToken=getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				String stringResponse= "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try{
					JSONObject jsonResponse = new JSONObject(stringResponse);
					// A non-2xx status refreshes the token, and onTokenChange repeats this fetch
					// with requestToReload 5.
					if (jsonResponse.has("status") && (jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299)){
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
						requestToReload = 5;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					Integer res = jsonResponse.getInt("successGetAllTaskTypeByEmployee");

					if (VirtualGymTaskEditorActivity.todosTiposTarefas != null  && VirtualGymTaskEditorActivity.todosTiposTarefasDescs!= null) {
						VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
					} else {
						VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
					}

					if (res==1) {
						JSONArray jsonArray = jsonResponse.getJSONArray("getAllTaskTypeByEmployee");
						for (int i=0; i<jsonArray.length(); i++) {
							JSONObject obj = jsonArray.getJSONObject(i);

							Integer id = obj.getInt("idTipoTarefa");


							String desc = obj.getString("descricao");
							Filtro filtro = new Filtro(id, desc, true);



							filtro.addTask = obj.getInt("podeCriar");
							filtro.editTaskHour = obj.getInt("podeEditar");
							filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
							filtro.cancelTask = obj.getInt("podeCancelar");
							filtro.reopenTask = obj.getInt("podeReabrir");

							JSONArray duracoesAux = obj.getJSONArray("duracoes");
							ArrayList<Integer> duracoes = new ArrayList();
							for (int j = 0; j < duracoesAux.length(); j++) {
								duracoes.add(duracoesAux.getInt(j));
							}



							VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, desc, obj.getInt("showDateTime"),
									filtro.addTask, filtro.editTaskHour, filtro.editTaskEmp, filtro.cancelTask, duracoes));
							VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);

							if (openAddTaskOnSucess) {
								addTask();
							}
						}
						LayoutUtilities.dismissDialog(getActivity(), progressDialog);

					} else {
						LayoutUtilities.dismissDialog(getActivity(), progressDialog);
					}
				}
				catch(JSONException e){
					e.printStackTrace();
					LayoutUtilities.dismissDialog(getActivity(), progressDialog);
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				LayoutUtilities.dismissDialog(getActivity(), progressDialog);

			}
		});

	}
	
	/**
	 * Set when add-task was chosen before task types were cached; it is read inside getTaskTypes.
	 */
	boolean openAddTaskOnSucess = false;

	/**
	 * Member number waiting for addTask; it is parsed from the tapped row's view.
	 */
	Integer numSocio = null;

	@Override
	public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

	}

	@Override
	public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

	}

	@Override
	public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

	}

	/**
	 * Action 1 opens the exercise list of the tapped customer, using the spinner item's id as the
	 * plan id; other actions are ignored.
	 */
	@Override
	public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int action) {

		if (action==1) {
			Intent mainScreen = new Intent(getActivity().getApplicationContext(), VirtualGymListExercisesActivity.class);
			mainScreen.putExtra("numSocio", textViewNumSocio.getText().toString());
			mainScreen.putExtra("id_planoTreino", String.valueOf(spinnerItem.id));
			startActivity(mainScreen);
		}
	}

	@Override
	public void onTokenChange(Integer res) {
		// On a refreshed token the pending request runs again and the marker is cleared; any other
		// result logs out.
		if(res==1) {
			if(requestToReload !=  null) {
				if(requestToReload == 5) {
					getTaskTypes();
				}

				if(requestToReload == 6) {
					getAllMobileFilters();
				}

				requestToReload = null;
			}
		} else {
			// Logout
			if(getActivity() != null) {
				((MainActivity) getActivity()).logout();
			}
		}
	}

	/**
	 * Rebuilds the list of filter types. Types backed by a table also get their options stored by
	 * saveFilterList.
	 */
	private void allFilters(JSONObject jsonObject) throws JSONException {

		allFilters = new ArrayList<TipoFiltros>();
		JSONArray jsonArray = jsonObject.getJSONArray("allFilters");
		for (int i=0; i<jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			TipoFiltros tipoFiltros = new TipoFiltros(
					obj.getInt("idTiposFiltro"),
					obj.getString("descricao"),
					obj.getString("tableName"),
					obj.getString("widgetTypeTag")
			);

			allFilters.add(tipoFiltros);
			if (!tipoFiltros.tableName.equals("null")) {
				saveFilterList(jsonObject, tipoFiltros.tableName);
			}
		}
	}


	/**
	 * Creates the three maps and the table's entries on first use. It reads the options from the
	 * array stored under the same key in the response, and every option starts active. Employee
	 * options use numFuncionario as the id and "nickname - id" as the label, e.g. "nickname - 17".
	 */
	@SuppressLint("UseSparseArrays")
	private  void saveFilterList(JSONObject jsonObject, String tableName) throws JSONException {


		if (dynamicFilterKeys == null) {
			dynamicFilterKeys = new HashMap<String, List<Filtro>>();
		}

		if (!dynamicFilterKeys.containsKey(tableName)) {
			dynamicFilterKeys.put(tableName, new ArrayList<Filtro>());
		}

		if (dynamicFilter == null) {
			dynamicFilter = new HashMap<String, HashMap<Integer, Boolean>>();
		}

		if (!dynamicFilter.containsKey(tableName)) {
			dynamicFilter.put(tableName,  new HashMap<Integer, Boolean>());
		}

		if (dynamicSelectAll == null) {
			dynamicSelectAll = new HashMap<String, Boolean>();
		}

		if (!dynamicSelectAll.containsKey(tableName)) {
			dynamicSelectAll.put(tableName, true);
		}

		if (jsonObject.has(tableName)) {
			JSONArray jsonArray = jsonObject.getJSONArray(tableName);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				Filtro filtro = null;
				if (tableName.equals("relacaoFiltrosFuncionarios")) {
					Integer id = obj.getInt("numFuncionario");
					String desc = obj.getString("nickname") + " - " + id;
					filtro = new Filtro(id, desc, true);
				} else {
					Integer id = obj.getInt("id");
					String desc = obj.getString("desc");
					filtro = new Filtro(id, desc, true);
				}

				dynamicFilterKeys.get(tableName).add(filtro);
				dynamicFilter.get(tableName).put(filtro.id, filtro.active);
			}
		}
	}

	/**
	 * Shows a simple alert whose OK button only closes it.
	 */
	private void showAlertDialogMessage(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
