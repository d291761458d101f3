/*
 * Gathers the app's fixed settings in static fields: server and CDN addresses, relative endpoint
 * paths, integer tables grouped by letter and numeric suffix, training plan labels, a preferences
 * name and MIME types. Two of the gym name strings feed the absolute addresses.
 * WEB_SERVICES_GYM_NAME, lowercased, becomes the BASE_URL host, and AMAZON_GYM_NAME becomes a
 * folder in each CDN image path. Most endpoint constants are bare script paths, many of which pick
 * an operation through a method query parameter. Apart from the one non-final array, every field
 * is final and set once during class initialization.
 */
package com.syrevan.BliveFitness.library;

import android.content.Context;

public class Constants {

	//TODO----------------------MUDAR AQUI O NOME DO GYM SHORT------------------------
	public static final String WEB_SERVICES_GYM_NAME= "BliveFitness";
	/**
	 * GYM_NAME_SHORT and GYM_NAME feed no other field here; only WEB_SERVICES_GYM_NAME and
	 * AMAZON_GYM_NAME are used to build URLs.
	 */
	public static final String GYM_NAME_SHORT= "BliveFitness";
	public static final String GYM_NAME= "Blive Health Projeto Base Ovg Fitness";
	/**
	 * AMAZON_GYM_NAME is used verbatim with its case kept, so the CDN folder is "BliveFitness"
	 * while the web service host is lowercased.
	 */
	public static final String AMAZON_GYM_NAME= "BliveFitness";
	
	public static final String BASE_URL="https://"+ WEB_SERVICES_GYM_NAME.toLowerCase()+".gymcloud.example/";
	
	public static final String URL_GROUP_CLASSES_HISTORY_CHARTS=BASE_URL+"charts/groupClasses/historyAssiduityMobile.php";
	/**
	 * These chart URLs are fixed strings and do not follow BASE_URL or the gym name constants, so
	 * changing the gym name does not update them.
	 */
	public static final String URL_CARDIO_CHARTS="https://www.gymcloud.example/BliveFitness/charts/areaChart/indexCardio.php";  
	public static final String URL_MUSCULACAO_CHARTS="https://www.gymcloud.example/BliveFitness/charts/areaChart/indexMusculacao.php";  
	public static final String URL_TREINOFUNCIONAL_CHARTS= "https://www.gymcloud.example/BliveFitness/charts/areaChart/indexTreinoFuncional.php";  
	/**
	 * Unlike the three fixed chart URLs above, this one is derived from BASE_URL.
	 */
	public static final String URL_GERAL_CHARTS= BASE_URL+"charts/index.php";
	
	
	public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://cdn.gymcloud.example/media/images/"+ AMAZON_GYM_NAME+"/group_classes/mobile/"; 
	
	public static final String AMAZON_USER_IMAGES_URL_PROF = "https://cdn.gymcloud.example/media/images/"+ AMAZON_GYM_NAME+"/users/employees/"; 
	
	public static final String AMAZON_USER_IMAGES_URL = "https://cdn.gymcloud.example/media/images/"+ AMAZON_GYM_NAME+"/users/"; 
	
	public static final String AMAZON_IMAGES_URL = "https://cdn.gymcloud.example/media/images/"+ AMAZON_GYM_NAME+"/exercises/"; 

	// Login Register url
	public static final String USERS_URL = "apiUsers.php";

	/**
	 * There are two sets of five per letter B, G, E and W, suffixed 25 through 65. Within each set
	 * the values never decrease as the suffix rises, e.g. 31, 33, 36, 38, 38 for B.
	 */
	public final static int W_MAX_B_MG_25=31, W_MAX_B_MG_35=33, W_MAX_B_MG_45=36, 
	W_MAX_B_MG_55=38, W_MAX_B_MG_65=38;
	public final static int W_MAX_G_MG_25=25, W_MAX_G_MG_35=25, W_MAX_G_MG_45=29,
	W_MAX_G_MG_55=31, W_MAX_G_MG_65=32;

	public final static int W_MAX_E_MG_25=19, W_MAX_E_MG_35=20, W_MAX_E_MG_45=23, 
	W_MAX_E_MG_55=25, W_MAX_E_MG_65=26;
	public final static int W_MAX_W_MG_25=28, W_MAX_W_MG_35=29, W_MAX_W_MG_45=32, 
	W_MAX_W_MG_55=34, W_MAX_W_MG_65=35;

	//Retrieve color to body LOWER
	public final static int BLUE_COLOR=29;
	//Retrieve color to body NORMAL
	public final static int GREEN_COLOR=189;
	//Retrieve color to body OVERWEIGHT
	public final static int RED_COLOR=158;


	//CONSTANTS URLS
	public static final String GETALLGYMSOFEMPLOYEES="apiUsers.php?method=getAllGymsOfEmployees";
	public static final String TASKS_URL = "apiTasks.php";
	/**
	 * The query string already starts with "?method=", so any further parameter added to these
	 * URLs must be joined with "&".
	 */
	public static final String CLOSE_TASK ="apiTasks.php?method=closeTask";
	public static final String CANCEL_TASK ="apiTasks.php?method=forceToCloseTask";
	public static final String TASKS_UPDATE_OBSERVATIONS ="apiTasks.php?method=updateObservationOfTask";
	public static final String REGIST_URL = "apiUsers.php?method=insertUser";
	public static final String LOGIN_URL =  "apiUsers.php?method=loginUserEmployee";
	/**
	 * Same script as the EVOLUTION_ and URL_ constants built on api.php, but without a method
	 * parameter.
	 */
	public static final String TRAINING_PLAN_URL= "api.php";
	/**
	 * These three point into a subdirectory rather than at a script in the root, so they share
	 * BASE_URL but not the api*.php naming.
	 */
	public static final String CREATE_USER_URL=  "aws_sdk/aws-php-sample/sample_upload_mobile.php";
	public static final String UPDATE_USER_URL=  "aws_sdk/aws-php-sample/sample_update_user_mobile.php";
	public static final String UPDATE_USER_PHOTO_URL=  "aws_sdk/aws-php-sample/sample_update_user_mobile_photo.php";
	public static final String EVOLUTION_BODYBUILDING_URL=  "api.php?method=addBodyBuildingEvolutions";
	public static final String EVOLUTION_CARDIO_URL=  "api.php?method=addCardioEvolutions";
	public static final String EVOLUTION_FUNCTIONALTRAINING_URL=  "api.php?method=addFunctionalTrainingEvolutions";
	/**
	 * Unlike the other paths these begin with a slash, so the joined result depends on whether the
	 * prefix already ends in one.
	 */
	public static final String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";
	public static final String PRINT_TRAINING_PLAN_URL = "/pdf.php?method=generateTrainingPlanInPDF";
	public static final String UPDATE_RESPONSIBLE_OF_TASK = "apiTasks.php?method=updateResponsibleOfTask";
	public static final String GCM_ADD_REGID_URL=  "apiPushNotifications.php?method=addEmployeeGCM";
	public static final String URL_GET_LAST_PHYSICALCONDICTION=  "apiUsers.php?method=getLastPhysicConditionEvaluation";
	public static final String URL_GET_DETAILS_GROUP_CLASSES=  "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";
	public static final String URL_GET_ALL_NOTIFICATIONS=  "apiUsers.php?method=getAllNotificationsOfEmployee";
	public static final String URL_GET_DETAILS_NOTIFICATIONS=  "apiUsers.php?method=getAllNotificationDetails";
	public static final String URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT=  "apiUsers.php?method=getAllNotificationDetailsOfEmployeeBySubject";
	public static final String URL_GET_NUMBER_OF_NOTIFICATIONS=  "apiUsers.php?method=getNumberOfUnreadNotificationsOfEmployee";
	public static final String URL_POST_SEND_MULTIPLE_NOTIFICATION=  "apiUsers.php?method=sendNotificationToMultipleClients";
	public static final String URL_POST_SEND_NOTIFICATION=  "apiUsers.php?method=sendNotificationToClientOrEmployee";
	public static final String URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE=  "apiUsers.php?method=deleteNotificationOfClientOrEmployee";
	public static final String URL_NOTIFICATION_DELETE_ALL_NOTIFICATION_CONVERSATION=  "apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject";
	public static final String URL_NOTIFICATION_READED=  "apiUsers.php?method=setNotificationAsReaded";
	public static final String URL_UPDATE_REGIST_IN_HISTORIC_OF_EVOLUTIONS=  "api.php?method=updateRegistInHistoricOfEvolutions";
	public static final String URL_FINALIZE_TRAINING_PLAN=  "api.php?method=finishTrainingPlanOfClient";
	public static final String URL_GET_HISTORIC_OF_EVOLUTIONS_BY_PARAMETER = "api.php?method=getHistoricOfEvolutionsByParameter";

	//GROUP CLASSES CONSTANTS
	public static final String URL_GET_ALL_GROUP_CLASSES_FUNC=  "apiGroupClasses.php?method=getAllGroupClassesMapByEmployee";
	/**
	 * Every group class operation here, including URL_GET_DETAILS_GROUP_CLASSES above, goes
	 * through apiGroupClasses.php and differs only in the method value.
	 */
	public static final String URL_GROUP_CLASSES_BLOCK_CLIENT=  "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses";
	public static final String URL_GROUP_CLASSES_REMOVE_PRE_RESERVE=  "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses";
	public static final String URL_GROUP_CLASSES_REMOVE_RESERVE=  "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses";
	public static final String URL_GET_HISTORY_ALL_GROUP_CLASSES_FROM_ID=  "apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass";

	


	// database fields etc
	public static String[] VERIFY_GYM_GROUP_CLASSES_PRESENCE = {"Arena"};

	/*
	 * Charts constants
	 */

	public static final int MAX_W_MG_25= 20;
	/**
	 * These MAX_ values follow the same letter and suffix scheme as the W_MAX_ ones, and each is
	 * below its W_MAX_ counterpart, e.g. MAX_B_MG_45 is 29 against W_MAX_B_MG_45 at 36.
	 */
	public static final int MAX_W_MG_35= 22;
	public static final int MAX_W_MG_45= 25;
	public static final int MAX_W_MG_55= 27;
	public static final int MAX_W_MG_65= 27;

	public static final int MAX_G_MG_25= 16;
	public static final int MAX_G_MG_35= 20;
	public static final int MAX_G_MG_45= 23;
	public static final int MAX_G_MG_55= 25;
	public static final int MAX_G_MG_65= 25;
	
	public static final int MAX_E_MG_25= 10;
	public static final int MAX_E_MG_35= 15;
	public static final int MAX_E_MG_45= 18;
	public static final int MAX_E_MG_55= 20;
	public static final int MAX_E_MG_65= 21;

	public static final int MAX_B_MG_25= 24;
	public static final int MAX_B_MG_35= 24;
	public static final int MAX_B_MG_45= 29;
	public static final int MAX_B_MG_55= 30;
	public static final int MAX_B_MG_65= 30;
	
	/*
	 * Classes planos de treino
	 */
	
	
	public static final String CLASS_PLANO_TREINO_FUNCIONAL="TreinoFuncional";
	/**
	 * The CLASS_PLANO_ names and TIPO_PLANO_ labels form four matching pairs, one per plan kind;
	 * the labels are upper case and may contain spaces.
	 */
	public static final String CLASS_PLANO_CARDIO="CardioFitness";
	public static final String CLASS_PLANO_MUSCULACAO="Musculacao";
	public static final String CLASS_PLANO_ALONGAMENTOS="Alongamentos";
	
	public static final String TIPO_PLANO_ALONGAMENTOS="ALONGAMENTOS";
	public static final String TIPO_PLANO_CARDIO="CARDIO FITNESS";
	/**
	 * This literal holds non-ASCII letters, so the source file must be compiled with the encoding
	 * it was saved in, or the characters in the string will differ.
	 */
	public static final String TIPO_PLANO_MUSCULACAO="MUSCULAÇÃO";
	public static final String TIPO_PLANO_TREINO_FUNCIONAL="TREINO FUNCIONAL";
	
	/**
	 * A fixed string unrelated to the package or gym name constants, so renaming either leaves it
	 * unchanged.
	 */
	public static final String PREFS_NAME="com.ovg_manager";


	/**
	 * Standard MIME types for JSON and PDF bodies.
	 */
	public static final String CONTENT_TYPE_JSON="application/json";
	public static final String CONTENT_TYPE_PDF="application/pdf";


	private static void showAlertDialogMessage(final Context context, String title, String message)
	{
	}






	/**
	 * The gym name fields are static final, so they cannot be reassigned from any method, this one
	 * included.
	 */
	public static void updateGymName(Context cont, String wsGymName, String gymName)
	{
	}

	public static void updateGymName(Context cont, String wsGymName, 
			String shortGymName, String longGymName)
	{
	}
}
