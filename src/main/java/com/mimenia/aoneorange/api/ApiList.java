/*
 * Collects the service endpoint addresses as string constants. The class is abstract and has only
 * static fields, so it is used by name and never instantiated. Templates mark each value a caller
 * must supply with a token between dollar signs, such as $USER$. Each token has to be replaced
 * before a request is made, or it is sent literally as part of the query. Constants with no tokens
 * are complete as written.
 */
package com.mimenia.aoneorange.api;

public abstract class ApiList {

    /**
     * All three tokens land in the query string, so each replacement must be text that is valid in
     * a URL.
     */
    public static final String API_PAYPAL_WALLET_ADDFUND = "https://billing.example/OnlineRecharge/AddFund?" +
            "Subscriber=$DIALNO$&Amount=$AMOUNT$&GateWayName=$PAYMENTMODE$";

    /**
     * This template has eight tokens, and several of them, such as $AMOUNT$ and $PAYMENTMODE$,
     * also appear in the template above.
     */
    public static final String API_PAYPALWEBVIEW = "https://billing.example/OnlineRecharge/RechargeSubscriber?" +
            "opCode=$OPCODE$&subscriberId=$USER$&amount=$AMOUNT$&rechargeType=$TYPE$&itemId=$ID$&packageName=$PACKAGENAME$&" +
            "packageSeqNo=$SEQNO$&gatewayName=$PAYMENTMODE$";


    public static final String API_GET_DIALERBOARDSERVICE = "https://config.example/Service1.svc/" +
            "GetDialerDetailsJson?opCode=$OPCODE$&Revision=$REVISION$";

    /**
     * The $PASS$ value is placed in the query string, as it is in the GetRate template below.
     */
    public static final String API_GET_WEBREG = "https://billing.example/dialer/WebRegistration?" +
            "Mobile=$MOBILENO$&DialCode=$COUNTRYCODE$&CountryId=$COUNTRYID$&Password=$PASS$&OpCode=$OPCODE$";

    /**
     * No tokens, so the address is used unchanged.
     */
    public static final String API_GET_USERREG_COUNTRYLIST = "https://billing.example/dialer/GetUserRegistrationCountryList";

    /**
     * Takes a single $PLANID$ token, as the next template takes a single $DIALNO$.
     */
    public static final String API_GET_TERMSNCONDITIONS = "https://billing.example/recharge/plantnc?planId=$PLANID$";

    public static final String API_GET_GETPLANPACKAGES = "https://billing.example/recharge/viewplans?subscriber=$DIALNO$";

    public static final String API_GET_GETRATE = "https://billing.example/dialer/GetRateWithPassword?" +
            "OpCode=$OPCODE$&SubscriberId=$USER$&Destination=$DEST$&Password=$PASS$";

    public static final String API_GET_TOPUPLIST = "https://billing.example/dialer/GetAllTopUp";

    public static final String API_GET_SUPPORTEDCOUNTRYLIST = "https://billing.example/dialer/GetAllCountry";

    public static final String API_GET_CALLRATESBYCOUNTRY = "https://billing.example/dialer/GetCallRate?" +
            "OpCode=$OPCODE$&SubscriberId=$USER$&CountryCode=$COUNTRYCODE$";

    /**
     * These three fixed addresses have no tokens and are named for the success, failure and cancel
     * outcomes.
     */
    public static final String API_VERIFY_PAYPAL_SUCCESS = "https://billing.example/OnlineRecharge/RechargeSuccess";

    public static final String API_VERIFY_PAYPAL_FAILURE = "https://billing.example/OnlineRecharge/RechargeFailed";

    public static final String API_VERIFY_PAYPAL_CANCEL = "https://billing.example/OnlineRecharge/PaypalCancelUrl";



    /**
     * The API_POST_ constants carry no query template, so any parameters they need are not part of
     * these strings.
     */
    public static final String API_POST_GETWALLETBALANCE = "https://billing.example/dialer/ViewWalletBalance";

    public static final String API_POST_ADDFUNDBYPIN = "https://billing.example/WalletApi/AddFundByPin";

    public static final String API_POST_WALLETTRANSACTIONS = "https://billing.example/dialer/ViewWalletTransactionDetails";

    public static final String API_POST_ACTIVATEAPLAN = "https://billing.example/recharge/plan";

    public static final String API_POST_ACTIVATEPAYASUGOPLAN = "https://billing.example/recharge/topup";

    public static final String API_POST_AUTORENEW = "https://billing.example/recharge/autorenewplan";

    public static final String API_POST_EJABBERVERIFYUSERS = "https://verify.example/dialerOTP/CheckUserslist";








    /**
     * Needs three tokens: the caller as $USER$, the callee as $USERTO$, and $OPCODE$.
     */
    public static final String API_GET_IOS_PUSHNOTIFY_CALLKITWAKE = "http://push.example/Pushkitnotification/PushkitApptoAppCallNotification?subscriberid=$USER$&Callerid=$USERTO$&opcode=$OPCODE$";

    /**
     * The title value is fixed inside the template, while $MESSAGE$ is substituted, so message
     * text must be escaped for a query string.
     */
    public static final String API_GET_MISSEDCALLNOTIFICATION = "http://devpush.example/Pushnotification/SendNotification?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=missedcall";

    /**
     * The device type is fixed in the template; only $DEVICE_TOKEN$, $DEVICE_ID$, $USER$ and
     * $OPCODE$ are substituted.
     */
    public static final String API_GET_PUSHNOTIFICATION = "http://devpush.example/Pushnotification/MultipleUserInsertion?deviCeType=ANDROID&deviceToken=$DEVICE_TOKEN$&deviceID=$DEVICE_ID$&subscriberId=$USER$&opcode=$OPCODE$";

    /**
     * Unlike the missed-call template, the title here is a $TITLE$ token supplied by the caller.
     */
    public static final String API_GET_PUSHNOTIFY_PRIORITY = "http://devpush.example/Pushnotification/SendPriorityNotification?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=$TITLE$";

}
