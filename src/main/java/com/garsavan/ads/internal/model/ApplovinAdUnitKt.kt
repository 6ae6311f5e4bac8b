package com.garsavan.ads.internal.model
