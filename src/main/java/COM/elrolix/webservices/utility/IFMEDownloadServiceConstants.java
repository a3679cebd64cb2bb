package COM.elrolix.webservices.utility;

/**
 *  A list of constants used by the FME Server download web services: configuration
 *  property keys, request and response keys, and related values.
 */
public interface IFMEDownloadServiceConstants 
{
   //FME DATA REPOSITORY
   public static final String kFMEDataRepositoryMacro = "$(FME_DATA_REPOSITORY)";
   
   //Data Download Options
   public static final String kOptExtractArchives = "opt_extractarchive";
   public static final String kOptFullPaths = "opt_fullpath";    
   public static final String kOptPathLevel = "opt_pathlevel"; 
   public static final String kOptNamespace = "opt_namespace";
   
   //FME DATA DOWNLOAD SERVICE CONFIGURATION
   // - Shared Keys between Job Submitter/Stream Data/and Download Services
   public static final String kConfServerName = "SERVER_NAME";
   public static final String kConfServerPort = "SERVER_PORT";
   public static final String kConfDeploymentPort = "DEPLOYMENT_PORT";    
   public static final String kConfSchedulerPort = "SCHEDULER_PORT";    

   public static final String kConfNotifierRequestPort = "NOTIFIER_REQUEST_PORT";
   public static final String kConfRelayerRequestPort = "RELAYER_REQUEST_PORT";
   public static final String kConfConfigurationRequestPort = "CONFIGURATION_REQUEST_PORT";
   public static final String kConfMountPointRequestPort = "MOUNT_POINT_REQUEST_PORT";
   public static final String kConfNamedConnectionPort = "NAMED_CONNECTION_REQUEST_PORT";

   public static final String kConfLogFileName = "LOG_FILE_NAME";
   public static final String kConfLogConfigPath = "LOG_CONFIG_PATH";
   public static final String kConfResourcePath = "RESOURCE_PATH";
   public static final String kConfDefaultRespFormat = "DEFAULT_RESPONSE_FORMAT";
   public static final String kConfDefaultZipCodePage = "DEFAULT_ZIP_CODEPAGE";
   public static final String kConfSecurityDefaultUserID = "DEFAULT_USER_ID";
   public static final String kConfSecurityDefaultPassword = "DEFAULT_PASSWORD";
   public static final String kConfSecurityClientID = "SECURITY_CLIENT_ID";
   public static final String kConfStreamServiceName = "STREAM_SERVICE";
   
   //Download Service Unique
   public static final String kConfTokenProvider = "TOKEN_PROVIDER";
   public static final String kConfSecureClientAddress = "SECURE_CLIENT_ADDRESS";
   // Property to set locale
   public static final String kConfLocaleConfigPath = "LOCALE_CONFIG_PATH";
   
   // Job Submitter unique
   public static final String kConfEngineSubsection = "ENGINE_SUBSECTION";
   public static final String kConfConnectionPoolExpiry = "CONNECTION_POOL_EXPIRY";
   public static final String kConfResultDir = "RESULT_DIR";
   public static final String kConfServerVersion = "SERVER_VERSION";
   public static final String kConfBuildString = "BUILD_STRING";

   // FME Server Port Pooling    
   public static final String kConfPortPool = "FME_SERVER_PORT_POOL";
   
   // Long-polling interval
   public static final String kConfLongPollInterval = "LONG_POLL_INTERVAL";

   //JS attach transLog to Async requests
   public static final String kConfAttachTransLog = "ATTACH_TRANSFORMATION_LOG";

   //JS request data directory
   public static final String kConfRequestDataDir = "REQUEST_DATA_DIR";

   //FME DOWNLOAD REQUEST KEYS
   //Service Mode
   public static final String kReqServiceMode = "opt_servicemode";
   public static final String kReqRequesterEmail = "opt_requesteremail";
   
   //Response Options
   public static final String kReqResponseFormat = "opt_responseformat";
   public static final String kReqOutputWriter = "opt_writer";
   public static final String kReqShowResult = "opt_showresult";
   
   //Specific Services - Download options
   public static final String kReqTopic = "opt_topic";
   public static final String kReqGetURL = "opt_geturl";
   /**
    * Same value as kFmeToken; the filter reads the token parameter through kFmeToken.
    */
   public static final String kReqToken = "token";
   public static final String kReqServerApp = "opt_serverapp";
   public static final String kReqGallery = "opt_gallery";
   
   //Specific Services - Response Format header for KML service
   public static final String kReqHResponseFormat = "X-ResponseFormat";
   
   //ServiceModes
   public static final String kReqSync = "sync", kReqASync = "async", kReqSchedule = "schedule";
   
   //Parameter Prefixes - Used to Configure the Request Read (normalized HTTP Req params)
   public static final String kReqFMEDirectivePrefix = "fme_";
   /**
    * Request parameters beginning with these prefixes are sorted into FME directives, TM
    * directives, NM directives or service options.
    */
   public static final String kReqTMDirectivePrefix = "tm_"; 
   public static final String kReqNMDirectivePrefix = "nm_";
   public static final String kReqServiceOptPrefix = "opt_";
   
   //FME DOWNLOAD RESPONSE KEYS
   //Download
   public static final String kRespURL = "url";
   public static final String kRespEmail = "email";
   public static final String kRespServiceMode = "mode";
   public static final String kRespJobID = "jobID";
   
   //Notification
   public static final String kNotifURLPrefix = "urlPrefix";
   public static final String kNotifEmailRecipients = "email_to";
   public static final String kNotifEmailAttachment = "email_attachment";
   public static final String kNotifNMJobSuccessTopic = "jobsuccess_topic";
   public static final String kNotifNMJobFailureTopic = "jobfailure_topic";
   
   public static final String kConfNotifyAsyncJobSuccess = "NOTIFY_ASYNC_JOB_SUCCESS";
   public static final String kConfNotifyAsyncJobFailure = "NOTIFY_ASYNC_JOB_FAILURE";
   public static final String kConfNotifySyncJobSuccess = "NOTIFY_SYNC_JOB_SUCCESS";
   public static final String kConfNotifySyncJobFailure = "NOTIFY_SYNC_JOB_FAILURE";
   
   public static final String kPropSuccessTopics = "SUCCESS_TOPICS";
   public static final String kPropFailureTopics = "FAILURE_TOPICS";
   public static final String kPropNotificationWriter = "NOTIFICATION_WRITER";
   
   //ENGINE PROPERTIES
   public static final String kEngProNumFeatOut = "NumFeaturesOutput";
   public static final String kEngProOutputLoc = "OutputLocation";
   public static final String kEngProResultRootDir = "ResultRootDir";
   public static final String kEngProDownloadUrl = "downloadUrl";
   
   //WORKSPACE PROPERTIES
   public static final String kWSProMetaFileParameter = "METAFILE_PARAMETER";
   public static final String kWSProMimeType = "MIME_TYPE";
   public static final String kWSProAddDisposition = "ADD_DISPOSITION";
   public static final String kWSProOutputWriter = "OUTPUT_WRITER";
   public static final String kWSProHttpDataset = "HTTP_DATASET";

   //FME MULTI-SERVICE ENDPOINT CLASSES (not to be changed)
   public static final String kServiceFMEDataStreaming = "fmedatastreaming";
   public static final String kServiceFMEDataDownload = "fmedatadownload";
   public static final String kServiceFMEKMLLink = "fmekmllink";
   public static final String kServiceFMEJobSubmitter = "fmejobsubmitter";
   public static final String kServiceFMEREST = "fmerest";
   public static final String kServiceFMEUpload = "fmedataupload";
   public static final String kServiceFMESubscription = "fmenotification";
   
   // FME Common Message Bundle Service (serviceCommon)
   public static final String kMsgBundleServiceCommon = "servicecommon";
   
   //Job Submitter Specific
   public static final String kFMEUserPropSchema = "FMEUSERPROPSCHEMA";
   public static final String kFMEUserPropData = "FMEUSERPROPDATA";
   
   //Mime Types Specific
   public static final String kMimeTypeKML = "application/vnd.google-earth.kml+xml";
   public static final String kMimeTypeKMZ = "application/vnd.google-earth.kmz";
   
   public static final String kMimeTypeZip = "application/zip";
   public static final String kMimeTypeBinary = "application/octet-stream";
   public static final String kMimeTypeText = "text/plain"; // a text file
   public static final String kMimeTypeXML = "application/xml";
   public static final String kMimeTypeFormEncoded = "application/x-www-form-urlencoded";
   public static final String kMimeTypeMultipartForm = "multipart/form-data";
   
   
   // Kml request specific keys
   public static final String kConInfoClientAddress = "CLIENT_ADDRESS";
   public static final String kBBox = "BBOX";
   public static final String kBBoxWest = "bboxWest";
   public static final String kBBoxEast = "bboxEast";
   public static final String kBBoxNorth = "bboxNorth";
   public static final String kBBoxSouth = "bboxSouth";
      
   //AUTHENTICATION PROPERTY KEYS / ATTRIBUTE KEYS
   public static final String kFMEURIPath = "FME_SERVER_REQUEST_URI";
   public static final String kFMEReqMethod = "FME_SERVER_REQUEST_METHOD";
   public static final String kFMERequestHeaders = "FME_SERVER_REQUEST_HEADERS";
   /**
    * Lower-case header names.
    */
   public static final String[] kAcceptableRequestHeaders = {
     "host",
     "user-agent"
   };
   
   //STREAM IMPERSONATION SUPPORT - USER DIRECTIVES
   public static final String kTMRequesterEmail = "requesterEmail";
   
   //Download web services - charset encoding filter configuration parameters
   public static final String kCharsetEncodingFilterConfigFile = "CHARSET_ENCODING_FILTER_CONFIGURATION_FILE";
   public static final String kCharsetEncodingFilterCharsetParam = "charset";
   public static final String kCharsetEncodingFilterDetectEncodingParam = "detect-encodings";
   public static final String kCharsetEncodingFilterAutoEncodedParam = "auto-encoded";

   /**
    * Http request header used to carry authToken information when using the
    * Authorization header.
    */
   public static final String kFmeTokenAuthorizationValue = "fmetoken token=";
   /**
    * Http request header used to carry authToken information.
    */
   public static final String kFmeTokenAuthorizationKey = "Authorization";
   
   /**
    * URL parameter for the token; it takes precedence over the Authorization header.
    */
   public static final String kFmeToken = "token";
}
