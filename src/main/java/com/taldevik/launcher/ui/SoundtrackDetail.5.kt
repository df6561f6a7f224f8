package com.taldevik.launcher.ui
