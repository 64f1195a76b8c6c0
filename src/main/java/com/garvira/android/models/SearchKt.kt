package com.garvira.android.models
