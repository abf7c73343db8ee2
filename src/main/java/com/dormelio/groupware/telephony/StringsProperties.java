/*
 * Pairs each telephony message with an enum constant that holds the exact key string of its text
 * resource. Callers get the key through propName from the PropertiesEnum interface. That method
 * returns the stored key, or the constant's own name when no key was stored.
 */
package com.dormelio.groupware.telephony;

import com.dormelio.util.PropertiesEnum;

/**
 * Keys of the telephony string resources.
 */
public enum StringsProperties
   implements PropertiesEnum
   {
      /**
       * Each constant's name is its key in upper case with the dot turned into an underscore, e.g.
       * "TelephonyMessage.InvalidCallType" becomes TELEPHONYMESSAGE_INVALIDCALLTYPE. The quoted
       * key, not the constant name, is what propName returns. Renaming a constant leaves the
       * returned key unchanged, while editing the quoted string changes what every caller
       * receives.
       */
      TELEPHONYMESSAGE_INVALIDCALLTYPE ("TelephonyMessage.InvalidCallType"),
      TELEPHONYMESSAGE_SIPURINOTALLOWED ("TelephonyMessage.SipUriNotAllowed"),
      TELEPHONYMESSAGE_TELEPHONENUMBERNOTALLOWED ("TelephonyMessage.TelephoneNumberNotAllowed"),
      TELEPHONYMESSAGE_UNABLETOGETLICENSE ("TelephonyMessage.UnableToGetLicense"),
      TELEPHONYMESSAGE_NOUSERAGENTRESOURCE ("TelephonyMessage.NoUserAgentResource"),
      TELEPHONYMESSAGE_CALLSERVERUNINITIALIZED ("TelephonyMessage.CallServerUninitialized"),
      TELEPHONYMESSAGE_INVALIDPARAMETERS ("TelephonyMessage.InvalidParameters"),
      TELEPHONYMESSAGE_INTERNALERROR ("TelephonyMessage.InternalError"),
      TELEPHONYMESSAGE_LOCALFAILURE ("TelephonyMessage.LocalFailure"),
      TELEPHONYMESSAGE_STATUSCALLING ("TelephonyMessage.StatusCalling"),
      TELEPHONYMESSAGE_STATUSCONNECTED ("TelephonyMessage.StatusConnected"),
      TELEPHONYMESSAGE_STATUSBUSY ("TelephonyMessage.StatusBusy"),
      TELEPHONYMESSAGE_STATUSNOANSWER ("TelephonyMessage.StatusNoAnswer"),
      TELEPHONYMESSAGE_STATUSERROR ("TelephonyMessage.StatusError"),
      TELEPHONYMESSAGE_STATUSUNAUTHORIZED ("TelephonyMessage.StatusUnauthorized"),
      TELEPHONYMESSAGE_STATUSNORESOURCES ("TelephonyMessage.StatusNoResources"),
      TELEPHONYMESSAGE_STATUSINVALIDPARAMETERS ("TelephonyMessage.StatusInvalidParameters"),
      TELEPHONYMESSAGE_STATUSSERVICEUNAVAILABLE ("TelephonyMessage.StatusServiceUnavailable"),
      TELEPHONYMESSAGE_STATUSINVALIDREQUEST ("TelephonyMessage.StatusInvalidRequest"),
      TELEPHONYMESSAGE_STATUSREDIRECTING ("TelephonyMessage.StatusRedirecting"),
      TELEPHONYMESSAGE_STATUSREINVITING ("TelephonyMessage.StatusReinviting"),
      TELEPHONYMESSAGE_REMOTEDISCONNECT ("TelephonyMessage.RemoteDisconnect"),
      TELEPHONYMESSAGE_DISCONNECTACCEPTED ("TelephonyMessage.DisconnectAccepted"),
      TELEPHONYMESSAGE_CALLALREADYINPROGRESS ("TelephonyMessage.CallAlreadyInProgress"),
      TELEPHONYMESSAGE_CLIHANGUPBEFOREPLACECALL ("TelephonyMessage.CLIHangupBeforePlaceCall"),
      /**
       * From here the second part of each key starts in lower case, e.g.
       * "TelephonyResponder.indexIcon". The casing is kept exactly as written in each string,
       * since propName hands the string back unaltered.
       */
      TELEPHONYRESPONDER_INDEXICON ("TelephonyResponder.indexIcon"),
      TELEPHONYRESPONDER_INDEXTYPEJOIN ("TelephonyResponder.indexTypeJoin"),
      TELEPHONYRESPONDER_INDEXTYPELEAVE ("TelephonyResponder.indexTypeLeave"),
      TELEPHONYSERVICE_CONNECTREFUSEDFORSTATE ("TelephonyService.connectRefusedForState"),
      TELEPHONYSERVICE_DISCONNECTREFUSEDFORSTATE ("TelephonyService.disconnectRefusedForState"),
      TELEPHONYSERVICE_CALLSERVERREFUSEDCALL ("TelephonyService.callServerRefusedCall"),
      TELEPHONYSERVICE_CALLSERVERCALLFAILED ("TelephonyService.callServerCallFailed"),
      TELEPHONYSERVICE_CALLSERVERDISCONNECT ("TelephonyService.callServerDisconnect"),
      TELEPHONYSERVICE_CONNECTCANCELED ("TelephonyService.connectCanceled"),
      TELEPHONYSERVICE_CONNECTCANCELEDUNKNOWN ("TelephonyService.connectCanceledUnknown"),
      TELEPHONYSERVICE_COMMANDEDDISCONNECT ("TelephonyService.commandedDisconnect"),
      TELEPHONYSERVICE_TIMELIMITEXCEEDED ("TelephonyService.timeLimitExceeded"),
      TELEPHONYCONTEXT_CALLSERVERCONNECTFAILED ("TelephonyContext.callServerConnectFailed"),
      TELEPHONYCONTEXT_CALLSERVERTIMEOUT ("TelephonyContext.callServerTimeout"),
      SIGNALLINGCOMMAND_INTERNALERROR ("SignallingCommand.internalError"),
      /**
       * Spellings inside these keys are part of the stored string and are returned as they stand,
       * so any edit to the quoted text changes the key callers get.
       */
      SIPINFO_SIPURITOLONG ("SipInfo.sipURIToLong"),
      SIPINFO_FROMSIPURITOLONG ("SipInfo.fromSipURIToLong"),
      SIPINFO_INVALIDPSTNGATEWAY ("SipInfo.invalidPSTNGateway"),
      SIPINFO_USERNAMETOOLONG ("SipInfo.userNameTooLong"),
      SIPINFO_PASSWORDTOOLONG ("SipInfo.passwordTooLong"),
      SIPINFO_TELEPHONENUMBERTOOLONG ("SipInfo.telephoneNumberTooLong"),
      SIPINFO_ADDRESSNOTSET ("SipInfo.addressNotSet"),
      BRIDGECONTROLLER_NOGATEWAYCONFIGURED ("BridgeController.noGatewayConfigured"),
      BRIDGECONTROLLER_PSTNWITHAUTHNOTSUPPORTED ("BridgeController.pstnWithAuthNotSupported"),
      BRIDGECONTROLLER_PSTNWITHGATEWAYANDAUTHNOTSUPPORTED ("BridgeController.pstnWithGatewayAndAuthNotSupported"),
      BRIDGECONTROLLER_PSTNWITHGATEWAYNOTSUPPORTED ("BridgeController.pstnWithGatewayNotSupported"),
      BRIDGECONTROLLER_SIPURIWITHAUTHNOTSUPPORTED ("BridgeController.sipURIWithAuthNotSupported");

      /**
       * Null only for a constant built through the no-argument constructor; propName checks for
       * that null to choose its fallback.
       */
      private String propertyName;

      /**
       * No shown constant uses this constructor. A constant declared without an argument would
       * leave propertyName null, and propName would then return the constant's declared name
       * instead.
       */
      StringsProperties()
         {
         }

      StringsProperties(String propName)
         {
            propertyName = propName;
         }

      /**
      * @see com.dormelio.util.PropertiesEnum#propName()
      */
      public String propName()
         {
            // With a key present, TELEPHONYRESPONDER_INDEXICON returns
            // "TelephonyResponder.indexIcon". With none, name() yields the identifier itself, so
            // an argument-less constant FOO would return "FOO".
            return propertyName == null ? name() : propertyName;
         }
   }
