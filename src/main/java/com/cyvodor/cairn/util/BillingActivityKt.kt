package com.cyvodor.cairn.util
