/*
 * Empty marker interface that declares no constants or methods.
 */
package com.garrovik.client.chat.controller;

public interface ChatConstants {
}
