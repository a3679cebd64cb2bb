package COM.elrolix.fme.api;

import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.utility.string.StringUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builder for a directives map that is later converted to a query string.
 * Directives are special parameters that affect how a request is processed.
 */
public class DirectivesBuilder {

    /**
     * Backed by a Hashtable, so a null value passed to put throws NullPointerException; setters
     * that put a caller's string unchecked fail that way on null.
     */
    private final Map<String, String> directives_ = new Hashtable<String, String>();

    public static DirectivesBuilder start () {
        return new DirectivesBuilder();
    }

    /**
     * @return NULL if no directives was set
     */
    public Map<String, String> build () {
        // Returns the live map, not a copy, so calls made on this builder after build still change
        // what the caller holds.
        return directives_.isEmpty() ? null : directives_;
    }

    /**
     * Limit the list to a maximum of n entries, starting at offset m , where m and n are the two values in the directive.
     * Nothing is set if either value is -1.
     */
    private DirectivesBuilder genericLimitDirective (String sRangeKeyName, int nOffset, int nCount) {
        // Both values must be set; -1 in either leaves any earlier value for this key in place.
        // Other negatives are written as given.
        if (nOffset != -1 && nCount != -1) {
            // The value is offset then count, split by one space, e.g. offset 20 and count 10 give
            // "20 10".
            directives_.put(sRangeKeyName, nOffset + " " + nCount);
        }
        return this;
    }
    public DirectivesBuilder repositoryLimit (int nOffset, int nCount) {
        return genericLimitDirective("REPOSITORY_LIMIT", nOffset, nCount);
    }
    public DirectivesBuilder scheduleLimit (int nOffset, int nCount) {
        return genericLimitDirective("TASK_LIMIT", nOffset, nCount);
    }
    public DirectivesBuilder scheduleCategoryLimit (int nOffset, int nCount) {
        return genericLimitDirective("TASK_CATEGORY_LIMIT", nOffset, nCount);
    }
    public DirectivesBuilder sharedResourceLimit (int nOffset, int nCount) {
        return genericLimitDirective("SHAREDRESOURCE_LIMIT", nOffset, nCount);
    }
    public DirectivesBuilder itemSummaryLimit (int nOffset, int nCount) {
        return genericLimitDirective("ITEMSUMMARY_LIMIT", nOffset, nCount);
    }
    public DirectivesBuilder jobLimit (int nOffset, int nCount) {
        return genericLimitDirective("JOB_LIMIT", nOffset, nCount);
    }
    
    /**
     * Null and empty sort fields are skipped, so the key is left unset.
     */
    public DirectivesBuilder jobSort(String sortField){
    	if (StringUtils.isNotEmpty(sortField))
    	{
    		directives_.put("JOB_SORT", sortField);
    	}
    	return this;
    }
    
    public DirectivesBuilder jobUser(String user){
    	if(user != null && !user.isEmpty()){
    		directives_.put("JOB_USER", user);
    	}
    	return this;
    }
    
    /**
     * Always written, so false is sent explicitly as "false", not omitted.
     */
    public DirectivesBuilder excludePublishedParameters(boolean excludePublishedParameters){
    	directives_.put("JOB_EXCLUDE_PUB_PARAMS",String.valueOf(excludePublishedParameters));
    	return this;
    }
    
    public DirectivesBuilder excludeTransformationRequest(boolean excludeTransformationRequest){
    	directives_.put("SCHEDULE_EXCLUDE_TRANSFORMATION_REQ",String.valueOf(excludeTransformationRequest));
    	return this;
    }
    
    public DirectivesBuilder subscriptionsLimit (int nOffset, int nCount) {
        return genericLimitDirective("CONFIG_LIMIT", nOffset, nCount);
    }
    
    public DirectivesBuilder publicationsLimit (int nOffset, int nCount) {
        return genericLimitDirective("PUBLISHER_CONFIG_LIMIT", nOffset, nCount);
    }
    
    public DirectivesBuilder publishersLimit (int nOffset, int nCount) {
        return genericLimitDirective("PUBLISHER_LIMIT", nOffset, nCount);
    }
    
    public DirectivesBuilder subscribersLimit (int nOffset, int nCount) {
        return genericLimitDirective("SUBSCRIBER_LIMIT", nOffset, nCount);
    }
    public DirectivesBuilder topicsLimit (int nOffset, int nCount) {
        return genericLimitDirective("TOPIC_LIMIT", nOffset, nCount);
    }

    
    /**
     * List all jobs whose IDs are in the list of IDs. Values in the list are separated by whitespace.
     */
    public DirectivesBuilder jobIDList (Long... vID) {
        // An empty array sets nothing; null array throws NullPointerException on length.
        if (vID.length > 0) {
            // IDs are joined by single spaces, e.g. 3, 7 and 9 give "3 7 9".
            directives_.put("JOB_IDS", StringUtil.join(' ', vID));
        }
        return this;
    }
    
    /**
     * List all jobs whose IDs are in the list of IDs. Values in the list are separated by whitespace.
     */
    public DirectivesBuilder jobIDList (List<Long> ids) {
        // An empty list sets nothing; a null list throws NullPointerException here.
        if (ids.size() > 0) {
            directives_.put("JOB_IDS", StringUtils.join(ids,' '));
        }
        return this;
    }

     public DirectivesBuilder jobCategory (String sCategory) {
         // No null check; a null category makes Hashtable.put throw.
         directives_.put("JOB_CATEGORY", sCategory);
         return this;
     }

    /**
     * List only jobs falling into the last n seconds, where n is the value in the directive.
     */
    public DirectivesBuilder jobMaxAge (long seconds) {
         directives_.put("JOB_MAX_AGE_SECONDS", Long.toString(seconds));
         return this;
     }
     
     /**
      * List all jobs with IDs greater than n, where n is the value in the directive.
      */
     public DirectivesBuilder jobIDMin(long idMin){
    	 directives_.put("JOB_ID_MIN", Long.toString(idMin));
    	 return this;
     }
     
     public DirectivesBuilder jobIDMax(long idMax){
    	 directives_.put("JOB_ID_MAX", Long.toString(idMax));
    	 return this;
     }
     
     /**
      * Maximum number of results when listing user accounts.
      */
     public DirectivesBuilder accountLimit (int nOffset, int nCount) {
         return genericLimitDirective("USERACCOUNT_LIMIT", nOffset, nCount);
     }
      
     /**
      * Maximum number of results when listing roles.
      */
     public DirectivesBuilder roleLimit (int nOffset, int nCount) {
         return genericLimitDirective("USERROLE_LIMIT", nOffset, nCount);
     }
     
     /**
      * Maximum number of results when listing categories.
      */
     public DirectivesBuilder categoryLimit (int nOffset, int nCount) {
         return genericLimitDirective("APPRESCATEGORY_LIMIT", nOffset, nCount);
     }
     
    /**
     * Maximum number of projects when listing a repository.
     */
     public DirectivesBuilder projectLimit (int nOffset, int nCount) {
         return genericLimitDirective("PROJECT_LIMIT", nOffset, nCount);
     }
     
     /**
      * The flag is inverted: asking for a summary sends "FALSE" for including items, and not
      * asking sends "TRUE".
      */
     public DirectivesBuilder projectSummary(boolean returnSummary){
    	 if ( returnSummary  ) {
    		 directives_.put("PROJECT_INCLUDE_ITEMS", "FALSE");
    	 }
    	 else {
    		 directives_.put("PROJECT_INCLUDE_ITEMS", "TRUE");
    	 }    	 
    	 return this;
     }
     
     /**
      * Maximum number of commits to return.
      */
     public DirectivesBuilder commitLimit (int nOffset, int nCount) {
    	 return genericLimitDirective("COMMIT_LIMIT", nOffset, nCount);
     }
     
     /**
      * Filter commits based on repository.
      */
     public DirectivesBuilder commitRepository(String repository){
    	 if(repository != null && !repository.isEmpty()){
    		 directives_.put("COMMIT_REPOSITORY", repository);    		 
    	 }
    	 return this;
     }
     
     /**
      * Filter commits on repository item.
      */
     public DirectivesBuilder commitRepositoryItem(String repositoryItem){
    	 if(repositoryItem != null && !repositoryItem.isEmpty()){
    		 directives_.put("COMMIT_REPOSITORY_ITEM", repositoryItem);
    	 }
    	 return this;
     }

     /**
      * Specifies what nodes should be returned from the list nodes request.
      * If ALL is specified all nodes present in the system will be returned.
      * If REGISTERED is specified only registered nodes will be returned.
      *
      */
    public enum NodeFilter {
        all, registered
    }
    
    public DirectivesBuilder nodeFilter(NodeFilter filter) {
        if (filter != null) {
            String sKeyword;
            // Each enum constant maps to its upper case keyword; the default branch is reached
            // only if a constant is added without a case here.
            switch (filter) {
                case all:
                    sKeyword = "ALL";
                    break;
                case registered:
                    sKeyword = "REGISTERED";
                    break;
                default:
                    throw new IllegalArgumentException(MessageFormat.format("Illegal node filter type \"{0}\"", filter));
            }
            directives_.put("NODE_FILTER", sKeyword);
        }
        return this;
    }

    /**
     * Set the user of the migration task; ignored if empty.
     */
    public DirectivesBuilder migrationTaskUser(String userName) {
        if (!StringUtils.isEmpty(userName)) {
            directives_.put("MIG_TASK_USER", userName);
        }
        return this;
    }

    public DirectivesBuilder migrationContentType(IFMEConfigurationConstants.MigrationContentType contentType) {
        if (contentType != null) {
            directives_.put("MIG_TASK_CONTENT_TYPE", contentType.toString());
        }
        return this;
    }

    public DirectivesBuilder userTokenLimit (int nOffset, int nCount) {
        return genericLimitDirective("USERTOKEN_LIMIT", nOffset, nCount);
    }

    public DirectivesBuilder systemEventConfigLimit (int nOffset, int nCount) {
        // Shares the "LIMIT" key with systemEventLimit, so whichever of the two runs last wins.
        return genericLimitDirective("LIMIT", nOffset, nCount);
    }

    public DirectivesBuilder systemEventLimit (int nOffset, int nCount) {
        return genericLimitDirective("LIMIT", nOffset, nCount);
    }

    /**
     * Filter the returned list to tokens whose type is either USER or SYSTEM.
     * @param type string, "USER" or "SYSTEM"
     */
    public DirectivesBuilder tokenTypeFilter(String type) {
        // Any value other than exactly "USER" or "SYSTEM", including lower case, is dropped
        // without error.
        if ( type != null  &&  ( type.equals("USER") || type.equals("SYSTEM") ) ) {
            directives_.put("USERTOKEN_TYPE", type);
        }

        return this;
    }


    /**
     * Filter the returned list to tokens based on the expiration status.
     * <ul>
     * <li><b>true</b> List the expired user tokens.
     * <li><b>false</b> List the unexpired user tokens.
     * </ul>
     */
    public DirectivesBuilder tokenExpiredFilter(Boolean expired) {
        // Null leaves the filter unset, so both expired and unexpired tokens stay in scope.
        if (expired != null)
        {
            if ( expired ) {
                directives_.put("USERTOKEN_EXPIRED", "TRUE");
            }
            else {
                directives_.put("USERTOKEN_EXPIRED", "FALSE");
            }
        }

        return this;
    }


    /**
     * @param sort a parameter name. Sort the list based on the parameter.
     */
    public DirectivesBuilder tokenSort(String sort) {
        if (sort != null) {
            directives_.put("USERTOKEN_SORT", sort);
        }

        return this;
    }

    /**
     * List system events whose IDs are in the list of IDs. Values in the list are separated by whitespace.
     */
    public DirectivesBuilder systemEventIDList (List<Long> ids) {
        // Writes the generic "IDS" key; an empty list sets nothing and null throws.
        if (ids.size() > 0) {
          directives_.put("IDS", StringUtils.join(ids,' '));
        }
        return this;
    }

    /**
     * List only system events falling into the last n seconds, where n is the value in the directive.
     */
    public DirectivesBuilder systemEventMaxAge (long seconds) {
        directives_.put("MAX_AGE_SECONDS", Long.toString(seconds));
        return this;
    }

    /**
     * @param sortField a parameter name. Sort the list based on the parameter.
     */
    public DirectivesBuilder scheduleSortOrder(String sortField) {
        // No null check; a null sort field makes Hashtable.put throw.
        directives_.put("SCHEDULE_SORT", sortField);
        return this;
    }

    public DirectivesBuilder user(String user)    {
        if (user != null) {
            directives_.put("USER", user);
        }
        return this;
    }

}
