/*
 * Checked exception that carries an HTTP status along with its message. Each type constant holds a
 * status code, and getExceptionCode reads it from the instance's type. Constructors given no type
 * keep INTERNAL_ERROR, giving 500. The FMEServerException constructor maps authentication and
 * authorization failures to UNAUTHORIZED (401) and leaves every other server failure at 500.
 */
package COM.elrolix.webservices.utility;

import COM.elrolix.fmeserver.api.FMEServerException;

public class FMEWebServiceException extends Exception {

   private static final long serialVersionUID = 6100135919577661095L;

   /**
    * Constant order does not follow status order; callers should use the code field, not the
    * ordinal.
    */
   public enum FMEWebServiceExceptionType {
      BAD_REQUEST(400),
      UNPROCESSABLE_ENTITY(422), //Unprocessable Entity
      UNAUTHORIZED(401),
      FORBIDDEN(403),
      NOT_FOUND(404),
      INTERNAL_ERROR(500),
      NOT_IMPLEMENTED(501);

      private final int code;

      FMEWebServiceExceptionType(final int statusCode){
         code = statusCode;
      }
   }

   private FMEWebServiceExceptionType exceptionType_ = FMEWebServiceExceptionType.INTERNAL_ERROR;

   public FMEWebServiceException() {
   }

   /**
    * A null cause throws NullPointerException at getExceptionType, because the cause is read after
    * super.
    */
   public FMEWebServiceException(final FMEServerException cause) {
      super(cause);

      final FMEServerException.FMEServerExceptionType type = cause.getExceptionType();
      if ((type == FMEServerException.FMEServerExceptionType.AUTHENTICATION) || (type == FMEServerException.FMEServerExceptionType.AUTHORIZATION)){
         exceptionType_ = FMEWebServiceExceptionType.UNAUTHORIZED;
      }
   }

   public FMEWebServiceException(final String message) {
      super(message);
   }

   public FMEWebServiceException(final String message, final Throwable cause) {
      super(message, cause);
   }

   public FMEWebServiceException(final Throwable cause) {
      super(cause);
   }

   /**
    * Passing a null type makes a later getExceptionCode throw NullPointerException.
    */
   public FMEWebServiceException(final FMEWebServiceExceptionType exceptionType) {
      exceptionType_ = exceptionType;
   }

   public FMEWebServiceException(final FMEWebServiceExceptionType exceptionType, final String message) {
      super(message);
      exceptionType_ = exceptionType;
   }

   public FMEWebServiceException(final FMEWebServiceExceptionType exceptionType, final String message, final Throwable cause) {
      super(message, cause);
      exceptionType_ = exceptionType;
   }

   public FMEWebServiceException(final FMEWebServiceExceptionType exceptionType, final Throwable cause) {
      super(cause);
      exceptionType_ = exceptionType;
   }

   public FMEWebServiceExceptionType getExceptionType(){
      return exceptionType_;
   }

   public int getExceptionCode(){
      return exceptionType_.code;
   }
}
