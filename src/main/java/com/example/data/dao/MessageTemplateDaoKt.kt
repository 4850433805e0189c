package com.example.data.dao
