/*
 * Maps the "action" string of a launch intent to Remote, Local or Unknown.
 */
package jp.zenvanex.omotenashi.push;

/**
 * 通知の種類と、起動 Intent の "action" に入れる文字列の対応です.
 */
class NotificationType {

    enum Type {
        Remote("jp.co.zenvanex.sdk.launch_from_remote_notification"),
        Local("jp.co.zenvanex.sdk.launch_from_local_notification"),
        Unknown(null);

        private final String action;

        Type(String action) {
            this.action = action;
        }

        String getAction() {
            return action;
        }
    }

    static Type getNotificationTypeFromAction(String action) {
        for (Type type : Type.values()) {
            // A null or unmatched action finds no match, because Unknown's null action is skipped,
            // and so falls to Unknown.
            if (type.action != null && type.action.equals(action)) {
                return type;
            }
        }
        return Type.Unknown;
    }
}
