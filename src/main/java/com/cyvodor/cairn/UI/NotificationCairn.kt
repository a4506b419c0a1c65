/*
 * An empty class with no members; NotificationState keeps one instance.
 */
package com.cyvodor.cairn.UI

class NotificationCairn
