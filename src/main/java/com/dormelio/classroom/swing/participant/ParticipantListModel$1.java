package com.dormelio.classroom.swing.participant;

/* package */ class ParticipantListModel$1 {

 }
