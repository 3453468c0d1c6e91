/*
 * Gives the ApiHandler base a String type argument and adds no members.
 */
package com.pelvavel.gdictionary.utils;

import cn.edu.dalneto.api.web.apihandler.ApiHandler;

public class SimpleThreadHandler extends ApiHandler<String> {}
