package COM.elrolix.webservices.utility;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.utility.ds.FormattedDate;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for scheduling utilities for RESTful services.
 */
public class WebServiceScheduler implements IFMEDownloadServiceConstants {
	/*
	 * parameter names
	 */
	// task config parameter names
	/**
	 * parameter name referring to task category in published parameters.
	 */
	public static final String kParamCategory = "category";
	/**
	 * parameter name referring to task name in published parameters.
	 */
	public static final String kParamName = "name";
	/**
	 * parameter name referring to task description in published parameters.
	 */
	public static final String kParamDescription = "description";

	// task trigger configuration parameter names
	/**
	 * parameter name referring to task trigger type in published parameters.
	 */
	public static final String kParamTrigger = "trigger";
	/**
	 * parameter name referring to the start date and time of a task.
	 */
	public static final String kParamStartTime = "start";
	/**
	 * parameter name referring to the end date and time of a task.
	 */
	public static final String kParamEndTime = "end";

	/*
	 * trigger parameter names
	 */
	// cron trigger parameter names
	/**
	 * parameter name referring to include a Cron trigger in a task.
	 */
	public static final String kParamCron = "cron";
	/**
	 * parameter name referring to Cron expression in a Cron trigger.
	 */
	public static final String kParamExpression = "expression";

	// date interval trigger parameter name
	/**
	 * parameter name referring to date interval trigger.
	 */
	public static final String kParamDateInterval = "dateint";
	/**
	 * parameter name referring to a date interval trigger that runs a task
	 * once.
	 */
	public static final String kParamRunOnce = "runonce";
	/**
	 * parameter name referring to date interval value of how often the task is
	 * run.
	 */
	public static final String kParamRepeatInterval = "repeatint";
	/**
	 * parameter name referring to the unit of date interval value.
	 */
	public static final String kParamIntervalUnit = "unit";

	/*
	 * constants for trigger types
	 */
	/**
	 * value referring to Cron Trigger.
	 */
	public static final String kTriCron = "Cron";
	/**
	 * value referring to Date Interval Trigger.
	 */
	public static final String kTriDateInterval = "DateInterval";
	/**
	 * key referring to SERVER_SCHEDULER subsection
	 */
	public static final String kSubSectionScheduler = "SERVER_SCHEDULER";

	/*
	 * Resource messages keys
	 */
	public static final int kResMissTaskConfParams = 410051;
	/**
	 * Message keys looked up in the resource bundle for error text.
	 */
	public static final int kResMissTaskTriggerType = 410052;
	public static final int kResMissCronExpression = 410053;
	public static final int kResIllegalRepeatInterval = 410054;
	public static final int kResUnknownTriggerType = 410055;
	public static final int kResIllegalDateTimeFormat = 410056;

	private final IFMEServerSession serverSession_;
	private final IFMEScheduleManager scheduleManager_;
	private final IFMEResourceBundle resBundle_;
	private final Map<String, String> parameters_;

	/**
	 * Instantiates a new scheduler based on published parameters and a
	 * parameter map.
	 * 
	 * @param serverSession
	 *            a server session used to create transformation request.
	 * @param schedulerSession
	 *            a server session used to get a scheduler manager.
	 * @param parameters
	 *            published parameters from a request and a parameter map.
	 * @param resBundle
	 *            resource bundle.
	 * @throws FMEWebServiceException
	 */
	public WebServiceScheduler(final IFMEServerSession serverSession,
			final IFMEServerSession schedulerSession,
			final Map<String, String> parameters,
			final IFMEResourceBundle resBundle) throws FMEWebServiceException {
		// The sessions are checked up front because the scheduler session is used at once to get
		// the schedule manager.
		if (serverSession == null || schedulerSession == null) {
			throw new FMEWebServiceException(
					"FME Server session or Scheduler session is null.");
		}
		this.serverSession_ = serverSession;
		this.scheduleManager_ = schedulerSession.getScheduleManager();
		this.parameters_ = parameters;
		this.resBundle_ = resBundle;
	}

	/**
	 * Initializes a task configuration based on a transformation request and
	 * stored parameters. Category and name cannot be null or empty.
	 * 
	 * @param request
	 *            a transformation request to be included in a task config.
	 * @return a task configuration instance.
	 * @throws FMEWebServiceException
	 * @see COM.elrolix.fmeserver.api.IFMETransformationRequest
	 * @see COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig
	 */
	public IFMETransformationTaskConfig createTaskConfig(
			final IFMETransformationRequest request)
			throws FMEWebServiceException {
		final String category = parameters_.get(kParamCategory);
		final String name = parameters_.get(kParamName);
		String description = parameters_.get(kParamDescription);

		// ensure required task config parameters
		if (isNullOrEmpty(category) || isNullOrEmpty(name)) {
			// Category and name are both required; an empty string counts as missing.
			throw new FMEWebServiceException(
					FMEWebServiceException.FMEWebServiceExceptionType.BAD_REQUEST,
					resBundle_.getMessage(kResMissTaskConfParams, new Object[0]));
		}

		// description can be null or empty
		if (description == null) {
			// A missing description is sent as an empty string, never null.
			description = "";
		}
		return scheduleManager_.createTransformationTaskConfig(category, name,
				description, request);
	}

	/**
	 * Creates a transformation request by supplying a repository, workspace,
	 * and subsection. If subsection is null, default to SERVER_SCHEDULER
	 * subsection.
	 * 
	 * Stored parameters are sorted into three kinds: parameters whose names
	 * start with 'fme_' (case-insensitive) are FME directives, those starting
	 * with 'tm_' are TM directives, and the rest are passed as workspace
	 * published parameters if the workspace declares them.
	 * 
	 * @param repository
	 *            a repository from which to run a workspace.
	 * @param itemName
	 *            a name of a workspace to be run in a repository.
	 * @param subsection
	 *            the subsection of the transformation request.
	 * @return a transformation request of a workspace from a repository.
	 * @throws FMEWebServiceException
	 */
	public IFMETransformationRequest createTransformationRequest(
			final String repository, final String itemName,
			final String subsection) throws FMEWebServiceException {
		// set default subsection to "SERVER_SCHEDULER"
		final String subsectionName = (subsection == null) ? kSubSectionScheduler
				: subsection;
		// The request is created before the repository lookup, so it is built even when the
		// repository turns out to be missing.
		final IFMETransformationRequest request = serverSession_
				.createTransformationRequest(subsectionName, repository,
						itemName);

		try {
			final IFMERepository repo = serverSession_.getRepositoryManager()
					.getRepository(repository);
			// A missing repository is reported as NOT_FOUND.
			if (repo == null) {
				throw new FMEWebServiceException(
						FMEWebServiceException.FMEWebServiceExceptionType.NOT_FOUND);
			}
			final IFMEWorkspace ws = repo.getWorkspace(itemName);
			// Only the names matter; the empty values exist so a get returns non-null for a
			// declared parameter.
			final Map<String, String> wsParamsMap = new HashMap<String, String>();
			for (IFMEParameter param : ws.getParameters()) {
				wsParamsMap.put(param.getName(), "");
			}

			final Map<String, String> publishedParams = new HashMap<String, String>();
			final Map<String, Object> tmDirectives = new HashMap<String, Object>();
			final Map<String, String> fmeDirectives = new HashMap<String, String>();
			for (String paramName : parameters_.keySet()) {
				final String value = parameters_.get(paramName);
				// The prefix check ignores case, but keys keep their original case after the
				// prefix is cut: "FME_Foo" becomes directive "Foo".
				if (paramName.toLowerCase().startsWith("fme_")) {
					// all parameters start with fme_ are fme directive
					fmeDirectives.put(
							paramName.substring("fme_".length()), value);
				} else if (paramName.toLowerCase().startsWith("tm_")) {
					// all parameters start with tm_ are tm directive
					tmDirectives.put(
							paramName.substring("tm_".length()), value);
				} else {
					// put published parameter.
					if (wsParamsMap.get(paramName) != null) {
						// Parameters not declared by the workspace are silently dropped.
						publishedParams.put(paramName, value);
					}
				}
			}

			// set supplied published parameters and directives
			request.setPublishedParameters(publishedParams);
			request.setTMDirectives(tmDirectives);
			request.setFMEDirectives(fmeDirectives);
		} catch (FMEServerException e) {
			throw new FMEWebServiceException(e);
		}

		return request;
	}

	/**
	 * Initializes a trigger based on stored parameters. A date interval
	 * trigger requires an interval unit, parsed with the enum
	 * IFMEDateIntervalTrigger.IntervalUnit, and a repeat interval. If either
	 * is missing, an interval trigger is defaulted to a run once trigger.
	 * 
	 * @return a trigger configuration instance. Trigger must be one of values:
	 *         "cron", "dateint", or "runonce".
	 * @throws FMEWebServiceException
	 * @see COM.elrolix.fmeserver.api.schedule.IFMETrigger
	 */
	public IFMETrigger createTrigger() throws FMEWebServiceException {
		// The type is compared against the parameter-name constants "cron", "dateint" and
		// "runonce", not against kTriCron or kTriDateInterval.
		final String type = parameters_.get(kParamTrigger);
		if (isNullOrEmpty(type)) {
			throw new FMEWebServiceException(
					FMEWebServiceException.FMEWebServiceExceptionType.BAD_REQUEST,
					resBundle_.getMessage(kResMissTaskTriggerType, new Object[0]));
		}

		// parse optional StartTime and EndTime
		final String startTimeParam = parameters_.get(kParamStartTime);
		final String endTimeParam = parameters_.get(kParamEndTime);

		// Start and end are optional; both are parsed before the type is known.
		final Date startTime = FormattedDate.toDate(startTimeParam);
		final Date endTime = FormattedDate.toDate(endTimeParam);

		IFMETrigger trigger;

		// create trigger based on a given trigger type 
		switch (type) {
		// Case-sensitive match, since the switch compares strings exactly.
		case kParamCron:
			// parse required cron expression
			final String expression = parameters_.get(kParamExpression);
			if (isNullOrEmpty(expression)) {
				throw new FMEWebServiceException(
						FMEWebServiceException.FMEWebServiceExceptionType.BAD_REQUEST,
						resBundle_.getMessage(kResMissCronExpression,
								new Object[0]));
			}
			// create cron trigger
			trigger = scheduleManager_.createCronTrigger(startTime, endTime,
					expression);
			break;
		case kParamDateInterval:
			// parse interval unit and repeat interval
			final String intervalUnit = parameters_.get(kParamIntervalUnit);
			final String repeatInterval = parameters_
					.get(kParamRepeatInterval);
			if (isNullOrEmpty(intervalUnit) || isNullOrEmpty(repeatInterval)) {
				// Without both unit and interval the end time is ignored and the task runs once.
				trigger = scheduleManager_.createDateIntervalTrigger(startTime);
				// defaulted to RunOnce trigger when missing interval trigger
			} else {
				// create date interval trigger
				try {
					// The unit must match an IntervalUnit constant name exactly; a bad unit and a
					// non-numeric interval both throw IllegalArgumentException and get the same
					// message.
					trigger = scheduleManager_.createDateIntervalTrigger(
							startTime,
							endTime,
							IFMEDateIntervalTrigger.IntervalUnit.valueOf(intervalUnit),
							Integer.parseInt(repeatInterval));
				} catch (IllegalArgumentException e) {
					throw new FMEWebServiceException(
							FMEWebServiceException.FMEWebServiceExceptionType.BAD_REQUEST,
							resBundle_.getMessage(kResIllegalRepeatInterval,
									new Object[0]));
				}
			}
			break;
		case kParamRunOnce:
			// create a run once trigger
			trigger = scheduleManager_.createDateIntervalTrigger(startTime);
			break;
		default:
			// The unrecognised type is passed into the message as its argument.
			throw new FMEWebServiceException(
					FMEWebServiceException.FMEWebServiceExceptionType.BAD_REQUEST,
					resBundle_.getMessage(kResUnknownTriggerType,
							new Object[] { type }));
		}
		return trigger;
	}

	/**
	 * 
	 * @return Scheduler manager.
	 * @see COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager
	 */
	public IFMEScheduleManager getScheduleManager() {
		return this.scheduleManager_;
	}

	/**
	 * 
	 * @param s Input string.
	 * @return True if s is null or empty.
	 */
	private boolean isNullOrEmpty(String s) {
		return (s == null || s.equals(""));
	}
}
