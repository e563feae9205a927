package com.normeno.finance.ui
